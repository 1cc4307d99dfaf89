package com.jalmefen.util.global.dto;

/**
 * An uploaded picture: the name of the original and of its compressed version.
 */
public class JSPPictureNameDataObject {
	private String picturenamesimple;
	private String picturenamewithCompressed;

	public String getPicturenamesimple() {
		return picturenamesimple;
	}

	public void setPicturenamesimple(String picturenamesimple) {
		this.picturenamesimple = picturenamesimple;
	}

	public void setPicturenamewithCompressed(String picturenamewithCompressed) {
		this.picturenamewithCompressed = picturenamewithCompressed;
	}
}
