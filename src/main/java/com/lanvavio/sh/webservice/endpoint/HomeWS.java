package com.lanvavio.sh.webservice.endpoint;

/** The home tab lists: requestTabList of BizHomeWS already posts them to the home path. */
public class HomeWS extends BizHomeWS {
}
