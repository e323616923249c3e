/*
 * Holds every field of a product listing while it is edited, as plain get/set pairs that the
 * screens fill in one by one. Photos are kept in two lists: proPhotos for local paths and
 * proPhotosUploaded for ones already sent. The photo picker adds the sizes of both lists to
 * enforce MAX_PHOTO_COUNT. clear() returns every field to null, zero or false and empties the
 * photo and video lists, so old values carry over into the next listing unless it runs first.
 */
package com.lanvavio.state;

import com.lanvavio.util.MyVideoBean;

import java.util.ArrayList;
import java.util.List;

/**
 * The product being posted, shared by the add-product screen and its sub-screens until clear().
 */
public class ProductEditState {
	/**
	 * Upper bound on photos per listing. ChildAdapter.getMaxCount subtracts the local and uploaded
	 * counts from it, so with 4 local and 3 uploaded only 2 more may be picked.
	 */
	public static final int MAX_PHOTO_COUNT = 9;

	/**
	 * Prices, ids and dates are held as text exactly as set; nothing here parses or checks them.
	 */
	private String bizId, proId, title, tags, detail, cats, catsName, itemType, circleId, circleName;
	private String countryId, provinceId, cityId, countyId, address, neighbor, neighborName;
	private String prices, boundaryPrices, priceOri, newPercentage, deliveryFee, inventory;
	private String exchangeCat, exchangeDesc, tradeReasonDesc, recommendDesc;
	private String auctionStepPrice, auctionBeginsDate, auctionBeginsTime, auctionEndsDate, auctionEndsTime;
	private String videoUrl, sessionId;
	private int itemNew, addPro, uploadingCount;
	private boolean picUploadingDialogShowed;
	/**
	 * The field is final, so the list object is fixed for the state's lifetime and a reference
	 * obtained from getProPhotos stays live across clear().
	 */
	private final List<String> proPhotos = new ArrayList<String>();
	/**
	 * Not final: setProPhotosUploaded can swap in a caller's list, which this object then shares
	 * rather than copies.
	 */
	private List<String> proPhotosUploaded = new ArrayList<String>();
	/**
	 * Only the first entry is read by getVideo.
	 */
	private final List<MyVideoBean> videos = new ArrayList<MyVideoBean>();

	/**
	 * Scalar fields go back to their defaults. The two final lists are emptied in place, while the
	 * uploaded list is replaced.
	 */
	public void clear() {
		bizId = proId = title = tags = detail = cats = catsName = itemType = circleId = circleName = null;
		countryId = provinceId = cityId = countyId = address = neighbor = neighborName = null;
		prices = boundaryPrices = priceOri = newPercentage = deliveryFee = inventory = null;
		exchangeCat = exchangeDesc = tradeReasonDesc = recommendDesc = null;
		auctionStepPrice = auctionBeginsDate = auctionBeginsTime = auctionEndsDate = auctionEndsTime = null;
		videoUrl = sessionId = null;
		itemNew = addPro = uploadingCount = 0;
		picUploadingDialogShowed = false;
		proPhotos.clear();
		// Replaced instead of cleared because the current list may be one a caller handed in
		// through setProPhotosUploaded; clearing it would also empty the caller's list.
		proPhotosUploaded = new ArrayList<String>();
		videos.clear();
	}

	/** Local photo paths not yet uploaded. */
	public List<String> getProPhotos() { return proPhotos; }
	/**
	 * Returns the same list as getProPhotos, so the uploaded paths are not part of this total.
	 */
	public List<String> getTotalPhotos() { return proPhotos; }
	/**
	 * Counts local paths only; add getProPhotosUploaded().size() for every photo the listing
	 * holds.
	 */
	public int getPhotoCount() { return proPhotos.size(); }
	/**
	 * Returns the live list, not a copy, so changes made through it are seen by everyone reading
	 * this state.
	 */
	public List<String> getProPhotosUploaded() { return proPhotosUploaded; }
	public void setProPhotosUploaded(List<String> proPhotosUploaded) { this.proPhotosUploaded = proPhotosUploaded; }
	public List<MyVideoBean> getVideos() { return videos; }
	/**
	 * Returns the first video, or null when there is none; with two videos added, the second is
	 * ignored here.
	 */
	public MyVideoBean getVideo() { return videos.isEmpty() ? null : videos.get(0); }
	public boolean isPicUploadingDialogShowed() { return picUploadingDialogShowed; }

	public String getBizId() { return bizId; }
	public void setBizId(String bizId) { this.bizId = bizId; }
	public String getProId() { return proId; }
	public void setProId(String proId) { this.proId = proId; }
	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	public String getTags() { return tags; }
	public void setTags(String tags) { this.tags = tags; }
	public String getDetail() { return detail; }
	public void setDetail(String detail) { this.detail = detail; }
	public String getCats() { return cats; }
	public void setCats(String cats) { this.cats = cats; }
	public String getCatsName() { return catsName; }
	public void setCatsName(String catsName) { this.catsName = catsName; }
	public String getItemType() { return itemType; }
	public void setItemType(String itemType) { this.itemType = itemType; }
	public String getCircleId() { return circleId; }
	public void setCircleId(String circleId) { this.circleId = circleId; }
	public void setCircleName(String circleName) { this.circleName = circleName; }
	public String getCountryId() { return countryId; }
	public void setCountryId(String countryId) { this.countryId = countryId; }
	public String getProvinceId() { return provinceId; }
	public void setProvinceId(String provinceId) { this.provinceId = provinceId; }
	public String getCityId() { return cityId; }
	public void setCityId(String cityId) { this.cityId = cityId; }
	public String getCountyId() { return countyId; }
	public void setCountyId(String countyId) { this.countyId = countyId; }
	public String getAddress() { return address; }
	public void setAddress(String address) { this.address = address; }
	public String getNeighbor() { return neighbor; }
	public void setNeighbor(String neighbor) { this.neighbor = neighbor; }
	public String getNeighborName() { return neighborName; }
	public void setNeighborName(String neighborName) { this.neighborName = neighborName; }
	public String getPrices() { return prices; }
	public void setPrices(String prices) { this.prices = prices; }
	public String getBoundaryPrices() { return boundaryPrices; }
	public void setBoundaryPrices(String boundaryPrices) { this.boundaryPrices = boundaryPrices; }
	public String getPriceOri() { return priceOri; }
	public void setPriceOri(String priceOri) { this.priceOri = priceOri; }
	public String getNewPercentage() { return newPercentage; }
	public void setNewPercentage(String newPercentage) { this.newPercentage = newPercentage; }
	public String getDeliveryFee() { return deliveryFee; }
	public void setDeliveryFee(String deliveryFee) { this.deliveryFee = deliveryFee; }
	public String getInventory() { return inventory; }
	public void setInventory(String inventory) { this.inventory = inventory; }
	public String getExchangeCat() { return exchangeCat; }
	public void setExchangeCat(String exchangeCat) { this.exchangeCat = exchangeCat; }
	public String getExchangeDesc() { return exchangeDesc; }
	public void setExchangeDesc(String exchangeDesc) { this.exchangeDesc = exchangeDesc; }
	public String getTradeReasonDesc() { return tradeReasonDesc; }
	public void setTradeReasonDesc(String tradeReasonDesc) { this.tradeReasonDesc = tradeReasonDesc; }
	public String getRecommendDesc() { return recommendDesc; }
	public void setRecommendDesc(String recommendDesc) { this.recommendDesc = recommendDesc; }
	public String getAuctionStepPrice() { return auctionStepPrice; }
	public void setAuctionStepPrice(String auctionStepPrice) { this.auctionStepPrice = auctionStepPrice; }
	public String getAuctionBeginsDate() { return auctionBeginsDate; }
	public void setAuctionBeginsDate(String auctionBeginsDate) { this.auctionBeginsDate = auctionBeginsDate; }
	public String getAuctionBeginsTime() { return auctionBeginsTime; }
	public void setAuctionBeginsTime(String auctionBeginsTime) { this.auctionBeginsTime = auctionBeginsTime; }
	public String getAuctionEndsDate() { return auctionEndsDate; }
	public void setAuctionEndsDate(String auctionEndsDate) { this.auctionEndsDate = auctionEndsDate; }
	public String getAuctionEndsTime() { return auctionEndsTime; }
	public void setAuctionEndsTime(String auctionEndsTime) { this.auctionEndsTime = auctionEndsTime; }
	public String getVideoUrl() { return videoUrl; }
	public void setVideoUrl(String videoUrl) { this.videoUrl = videoUrl; }
	public String getSessionId() { return sessionId; }
	public void setSessionId(String sessionId) { this.sessionId = sessionId; }
	public int getItemNew() { return itemNew; }
	public void setItemNew(int itemNew) { this.itemNew = itemNew; }
	public int getAddPro() { return addPro; }
	public void setAddPro(int addPro) { this.addPro = addPro; }
	/**
	 * uploadingCount is stored as given; nothing here increments it or keeps it in step with the
	 * photo lists.
	 */
	public int getUploadingCount() { return uploadingCount; }
	public void setUploadingCount(int uploadingCount) { this.uploadingCount = uploadingCount; }
}
