package com.lanvavio.util;

/**
 * A local video picked for a listing: its file path and its duration in milliseconds.
 */
public class MyVideoBean {
	private String path;
	private int duration;

	public MyVideoBean(String path, int duration) {
		this.path = path;
		this.duration = duration;
	}

	public String getPath() {
		return path;
	}

	public int getDuration() {
		return duration;
	}
}
