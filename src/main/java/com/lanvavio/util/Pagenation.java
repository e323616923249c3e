/*
 * Computes paging state from a record count, a page size and a zero-based row offset, and renders
 * that state as HTML pager fragments. Callers set recordCount, pageSize and start, plus pageHref
 * or the popup fields. Every render method first calls numberRangeCheck, which derives pageCount
 * and currentPage and pulls an out-of-range start back by one page. calculate also fills previous,
 * next and last, which calculateEllipsisPreviousNext reads, so calculate must run before it. Each
 * generated link carries a row offset, (page - 1) * pageSize, rather than a page number.
 */
package com.lanvavio.util;

public class Pagenation {

	private long start;// 数据库查询结果偏移量，从0开始
	private long end;// 当前页的最后一条记录，从0开始
	private int pageSize;// 每页显示的行数
	private long pageCount;// 总页数
	private long currentPage;// 当前页码，从1开始
	private long recordCount;// 总条数
	private long previous;// 上一页起始值
	private long next;// 下一页起始值
	private long last;// 尾页
	/**
	 * Bounds the page-number window around the current page; the render loops run from currentPage
	 * - SPACE (or - SPACE + 1) up to currentPage + SPACE - 1.
	 */
	private final int SPACE = 5;// 显示几页的空间
	private String popupFunc;// 弹出层调用的函数名
	private String popupParams;// 传递参数
	private String previousNextBlock;// 用户自定义上一页下一页连接
	/**
	 * Base URL for every link. getGLink and getGLinkCurrent append a slash and the offset, and the
	 * other builders append a query separator. It must be set before getCurrentPageLink or the
	 * ellipsis renderers, which call methods on it.
	 */
	private String pageHref;

	public void setPopupFunc(String popupFunc) {
		this.popupFunc = popupFunc;
	}

	public void setPopupParams(String popupParams) {
		this.popupParams = popupParams;
	}

	public String getPreviousNextBlock() {
		return previousNextBlock;
	}

	public void setPreviousNextBlock(String previousNextBlock) {
		this.previousNextBlock = previousNextBlock;
	}

	public Pagenation() {
	}

	public void setPageHref(String pageHref) {
		this.pageHref = pageHref;
	}

	public long getStart() {
		return start;
	}

	public void setStart(long start) {
		this.start = start;
	}

	/**
	 * Returns the page's exclusive end offset capped at recordCount. With start 20 and pageSize 10
	 * it yields 23 for 23 records and 30 for 50. It does not run numberRangeCheck, so it uses
	 * start as last set.
	 */
	public long getEnd() {
		if (start + pageSize < recordCount) {
			end = start + pageSize;
		} else {
			end = recordCount;
		}
		return end;
	}
	
	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public long getPageCount() {
		return pageCount;
	}

	public void setPageCount(long pageCount) {
		this.pageCount = pageCount;
	}

	public long getCurrentPage() {
		return currentPage;
	}

	public void setCurrentPage(long currentPage) {
		this.currentPage = currentPage;
	}

	public long getRecordCount() {
		return recordCount;
	}

	public void setRecordCount(long recordCount) {
		this.recordCount = recordCount;
	}

	public long getPrevious() {
		return previous;
	}

	public void setPrevious(long previous) {
		this.previous = previous;
	}

	public long getNext() {
		return next;
	}

	public void setNext(long next) {
		this.next = next;
	}

	public long getLast() {
		return last;
	}

	public void setLast(long last) {
		this.last = last;
	}

	/**
	 * Fills previous, next and last as row offsets, each clamped to 0 when it falls outside 0 to
	 * recordCount - 1.
	 */
	public void calculate() {
		numberRangeCheck();
		// With pageSize 10 and start 0 this gives -10, which is clamped to 0.
		previous = start - pageSize;
		if (previous < 0 || recordCount <= previous) {
			previous = 0;
		}
		next = start + pageSize;
		// On the last page start + pageSize passes the final row index, so next falls back to the
		// current page's own offset. For example, start 20 of 23 rows gives 30, then 20.
		if (next > recordCount - 1) {
			next = (currentPage - 1) * pageSize;
		}
		if (next < 0 || recordCount <= next) {
			next = 0;
		}
		// With no records pageCount is 0, and this keeps last at 0 instead of -pageSize. Otherwise
		// last is the final page's offset, 20 for 23 rows at 10 per page.
		long endpage = pageCount == 0 ? 0 : pageCount - 1;
		
		last = endpage * pageSize;
		if (last < 0 || recordCount <= last) {
			last = 0;
		}
	}

	/**
	 * Renders an optional previous link, up to SPACE earlier pages, the highlighted current page,
	 * up to SPACE - 1 later pages capped at pageCount, and an optional next link. A single page
	 * yields only the empty div.
	 */
	public String calculateGooglePage() {
		numberRangeCheck();
		StringBuffer buffer = new StringBuffer("<div id=\"page_numbers\">");
		long nextPage;
		if (pageCount > 1) {
			if (currentPage > 1) {
				buffer.append(getGLink(currentPage - 1, "上一页"));
			}
			// Pages at or below 0 are skipped, so page 3 is preceded only by 1 and 2. On page 3 of
			// 10 the forward loop emits 4 to 7.
			for (nextPage = this.currentPage - SPACE; nextPage < currentPage; nextPage++) {
				if (nextPage > 0)
					buffer.append(getGLink(nextPage, String.valueOf(nextPage)));
			}
			buffer.append(getGLinkCurrent(currentPage,
					String.valueOf(currentPage)));
			for (nextPage = this.currentPage + 1; nextPage < currentPage
					+ SPACE; nextPage++) {
				if (nextPage <= pageCount)
					buffer.append(getGLink(nextPage, String.valueOf(nextPage)));
			}
			if (currentPage < pageCount) {
				buffer.append(getGLink(currentPage + 1, "下一页"));
			}

		}
		buffer.append("</div>");
		return buffer.toString();
	}

	/**
	 * Renders a range-and-total summary followed by previous and next. For start 10, pageSize 10
	 * and 23 records the range reads 11-20. At either end the missing neighbour is shown as plain
	 * text instead of a link.
	 */
	public String calculatePager() {
		numberRangeCheck();
		StringBuffer buffer = new StringBuffer("<div id=\"page_numbers\">");
		if (pageCount > 1) {

			// The last page is shorter, so start 20 gives endrecord 23, not 30.
			long endrecord = (start + pageSize) > recordCount ? recordCount
					: start + pageSize;
			buffer.append("<span style=\"margin-right:10px;\">");
			buffer.append(start + 1);
			buffer.append("-");
			buffer.append(endrecord);
			buffer.append("</span>");
			buffer.append("<span style=\"margin-right:25px;\">");
			buffer.append("共");
			buffer.append(recordCount);
			buffer.append("条记录");
			buffer.append("</span>");
			if (currentPage > 1) {
				buffer.append(getGLink(currentPage - 1, "上一页"));
			} else {
				buffer.append("<span style=\"margin-right:2px;\">");
				buffer.append("上一页");
				buffer.append("</span>");
			}
			buffer.append("<span style=\"margin-right:2px;\">");
			buffer.append("|");
			buffer.append("</span>");
			if (currentPage < pageCount) {
				buffer.append(getGLink(currentPage + 1, "下一页"));
			} else {
				buffer.append("<span>");
				buffer.append("下一页");
				buffer.append("</span>");
			}
		}
		buffer.append("</div>");
		return buffer.toString();
	}

	/**
	 * Uses the same page window as calculateGooglePage but omits the previous and next links and
	 * the wrapper div. It uses getSimpleGLink targets and wraps the current page in a strong
	 * element.
	 */
	public String calculateSimplePager() {
		numberRangeCheck();
		StringBuffer buffer = new StringBuffer("");
		long nextPage;
		if (pageCount > 1) {
			for (nextPage = this.currentPage - SPACE; nextPage < currentPage; nextPage++) {
				if (nextPage > 0)
					buffer.append(getSimpleGLink(nextPage,
							String.valueOf(nextPage)));
			}
			buffer.append(getSimpleGLinkCurrent(currentPage));
			for (nextPage = this.currentPage + 1; nextPage < currentPage
					+ SPACE; nextPage++) {
				if (nextPage <= pageCount)
					buffer.append(getSimpleGLink(nextPage,
							String.valueOf(nextPage)));
			}
		}
		return buffer.toString();
	}

	/**
	 * An end with no neighbour prints its label without a link, and a single page yields an empty
	 * string.
	 */
	public String calculateSimplePreviousNext() {
		numberRangeCheck();
		StringBuffer buffer = new StringBuffer("");
		if (pageCount > 1) {
			if (currentPage > 1) {
				buffer.append(getSimpleGLink(currentPage - 1, "上一页"));
			} else {
				buffer.append("上一页");
			}
			buffer.append(" | ");
			if (currentPage < pageCount) {
				buffer.append(getSimpleGLink(currentPage + 1, "下一页"));
			} else {
				buffer.append("下一页");
			}
		}
		return buffer.toString();
	}

	/**
	 * Targets pageHref followed by an ampersand and the page's row offset; page 3 at pageSize 10
	 * gives 20.
	 */
	private String getSimpleGLink(long page, String label) {
		StringBuffer buffer = new StringBuffer("");
		buffer.append("<a class=\"pager-page\" href=\"");
		buffer.append(pageHref);
		buffer.append("&");
		buffer.append((page - 1) * pageSize);
		buffer.append("\">");
		buffer.append(label);
		buffer.append("</a>");
		return buffer.toString();
	}

	/**
	 * Adds start as the first query parameter when pageHref has no question mark, otherwise as an
	 * extra one. It reads currentPage as last computed, without running numberRangeCheck.
	 */
	public String getCurrentPageLink() {
		StringBuffer buffer = new StringBuffer(pageHref);
		if (buffer.indexOf("?") == -1) {
			buffer.append("?start=");
		} else {
			buffer.append("&start=");
		}
		buffer.append((currentPage - 1) * pageSize);
		return buffer.toString();
	}

	/**
	 * Previous and next links here run a script function instead of navigating; ends without a
	 * neighbour show plain labels.
	 */
	public String calculatePopupPreviousNext() {
		numberRangeCheck();
		StringBuffer buffer = new StringBuffer("");
		if (pageCount > 1) {
			if (currentPage > 1) {
				buffer.append(getPopupLink(currentPage - 1, "« 上一页"));
			} else {
				buffer.append("« 上一页");
			}

			buffer.append(" | ");

			if (currentPage < pageCount) {
				buffer.append(getPopupLink(currentPage + 1, "下一页 »"));
			} else {
				buffer.append("下一页 »");
			}

		}

		return buffer.toString();
	}

	private String getPopupLink(long page, String label) {
		StringBuffer buffer = new StringBuffer("");
		buffer.append("<a href=\"javascript:void(0);\" onclick=\"");
		buffer.append(popupFunc);
		buffer.append("(");
		// With popupParams "a", page 3 at pageSize 10 produces popupFunc(a,20). With popupParams
		// null, only the offset is passed.
		buffer.append(popupParams == null ? "" : popupParams + ",");
		buffer.append((page - 1) * pageSize);
		buffer.append(")");
		buffer.append("\">");
		buffer.append(label);
		buffer.append("</a>");
		return buffer.toString();
	}

	private String getSimpleGLinkCurrent(long page) {
		StringBuffer buffer = new StringBuffer("");
		buffer.append("<strong>");
		buffer.append(page);
		buffer.append("</strong>");
		return buffer.toString();
	}

	/**
	 * Builds a path-style link (pageHref, a slash, then the offset) inside a span with a small
	 * right margin.
	 */
	private String getGLink(long page, String label) {
		StringBuffer buffer = new StringBuffer("");
		buffer.append("<span style=\"margin-right:2px;\">");
		buffer.append("<a href=\"");
		buffer.append(pageHref);
		buffer.append("/");
		buffer.append((page - 1) * pageSize);
		buffer.append("\">");
		buffer.append(label);
		buffer.append("</a>");
		buffer.append("</span>");
		return buffer.toString();
	}

	/**
	 * Has the same target as getGLink, but the label sits in a span styled as the current page,
	 * and a trailing space follows.
	 */
	private String getGLinkCurrent(long page, String label) {
		StringBuffer buffer = new StringBuffer("");
		buffer.append("<a href=\"");
		buffer.append(pageHref);
		buffer.append("/");
		buffer.append((page - 1) * pageSize);
		buffer.append("\">");
		buffer.append("<span class=\"button page_current\">");
		buffer.append(label);
		buffer.append("</span>");
		buffer.append("</a> ");
		return buffer.toString();
	}
	
	/**
	 * Chooses the query separator by whether pageHref already has a query. The leading space
	 * before the label keeps adjacent numbers apart.
	 */
	private String getSimpleEllipsisLink(long page, String label) {
		StringBuffer buffer = new StringBuffer("");
		buffer.append("<a class=\"pager-page\" href=\"");
		buffer.append(pageHref);
		buffer.append(pageHref.indexOf("?") != -1 ? "&" : "?");
		buffer.append("start=");
		buffer.append((page - 1) * pageSize);
		buffer.append("\">");
		buffer.append(" ");
		buffer.append(label);
		buffer.append("</a>");
		return buffer.toString();
	}

	private String getSimpleEllipsisLinkCurrent(long page) {
		StringBuffer buffer = new StringBuffer("");
		buffer.append("<strong>");
		buffer.append(" ");
		buffer.append(page);
		buffer.append("</strong>");
		return buffer.toString();
	}
	
	/**
	 * Shows up to SPACE - 1 pages on each side of the current one, with an ellipsis where pages
	 * are hidden. Page 7 of 20 gives "... 3 4 5 6 7 8 9 10 11 ...", and page 3 of 5 gives "1 2 3 4
	 * 5" with no ellipsis.
	 */
	public String calculateEllipsisPager() {
		numberRangeCheck();
		StringBuffer buffer = new StringBuffer("");
		long nextPage;
		if (pageCount > 1) {
			if (currentPage - SPACE > 0) {
				buffer.append("...");
				buffer.append(" ");
			}

			for (nextPage = this.currentPage - SPACE + 1; nextPage < currentPage; nextPage++) {
				if (nextPage > 0)
					buffer.append(getSimpleEllipsisLink(nextPage,
							String.valueOf(nextPage)));
			}

			buffer.append(getSimpleEllipsisLinkCurrent(currentPage));

			for (nextPage = this.currentPage + 1; nextPage < currentPage
					+ SPACE; nextPage++) {
				if (nextPage <= pageCount)
					buffer.append(getSimpleEllipsisLink(nextPage,
							String.valueOf(nextPage)));
			}

			if (currentPage + SPACE - 1 < pageCount) {
				buffer.append(" ...");
			}

		}
		return buffer.toString();
	}
	
	/**
	 * Reads previous and next, which only calculate sets, so calculate must run after the latest
	 * changes to start or recordCount. The first page gets only a next link, the last page only a
	 * previous link, and any other page both.
	 */
	public String calculateEllipsisPreviousNext() {
		numberRangeCheck();
		StringBuffer buffer = new StringBuffer("");
		if (pageCount > 1) {
			if (start == 0) {
				buffer.append("上一页 | <a class=\"pager-page\" accesskey=\"n\" href=\"");
				buffer.append(pageHref);
				buffer.append(pageHref.indexOf("?") == -1 ? "?" : "&");
				buffer.append("start=");
				buffer.append(next);
				buffer.append("\">下一页</a>");
			} else if (currentPage == pageCount) {
				buffer.append("<a class=\"pager-page\" accesskey=\"p\" href=\"");
				buffer.append(pageHref);
				buffer.append(pageHref.indexOf("?") == -1 ? "?" : "&");
				buffer.append("start=");
				buffer.append(previous);
				buffer.append("\">上一页</a>");
				buffer.append(" | 下一页");
			} else {
				buffer.append("<a class=\"pager-page\" accesskey=\"p\" href=\"");
				buffer.append(pageHref);
				buffer.append(pageHref.indexOf("?") == -1 ? "?" : "&");
				buffer.append("start=");
				buffer.append(previous);
				buffer.append("\">上一页</a>");
				buffer.append(" | ");
				buffer.append("<a class=\"pager-page\" accesskey=\"n\" href=\"");
				buffer.append(pageHref);
				buffer.append(pageHref.indexOf("?") == -1 ? "?" : "&");
				buffer.append("start=");
				buffer.append(next);
				buffer.append("\">下一页</a>");
			}
		}
		return buffer.toString();
	}

	/**
	 * Rounds recordCount / pageSize up, so 23 rows at 10 per page give 3 pages. pageSize must be
	 * positive, or the modulo throws ArithmeticException.
	 */
	public void numberRangeCheck() {
		// 页码从1开始, 数据偏移从0开始
		pageCount = recordCount % pageSize == 0 ? recordCount / pageSize : recordCount / pageSize + 1;
		long pageCenterStartValue = 0;
		// 开始值超出总数时退回一页, 不小于0
		if (recordCount <= start) {
			// With 23 rows and pageSize 10, a start of 30 becomes 20, and a negative result is
			// raised to 0.
			pageCenterStartValue = start - pageSize;
			start = pageCenterStartValue < 0 ? 0 : pageCenterStartValue;
		}
		
		// With no records, start is forced to 0 and currentPage becomes 0. Otherwise currentPage
		// is the 1-based page holding start, so start 20 at pageSize 10 is page 3.
		currentPage = pageCount == 0 ? start = 0 : (start / pageSize) + 1;
	}

}
