package com.lanvavio.state;

/**
 * The community item being posted: the same form as a product, behind AppConst.communityItemEditState.
 */
public class CommunityItemEditState extends ProductEditState {
}
