package com.belrobex.dixim.android.player.exif;

import android.media.ExifInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Stand-in for the native EXIF reader behind ExifAnalyzer (libraries libexif and
 * dixim_player_exif_analyzer_jni), as a Robolectric shadow: reads the tag for real from the JPEG
 * head the caller hands over, through android.media.ExifInterface. Only the orientation tag
 * (0x112) is asked for; any other tag, or a head without it, gives -1 as the native code does.
 */
@Implements(ExifAnalyzer.class)
public class ShadowExifAnalyzer {

	@Implementation
	protected int getTagValue(int tag, byte[] head) {
		if (tag != ExifAnalyzer.TAG_ORIENTATION || head == null) {
			return -1;
		}
		try {
			return new ExifInterface(new ByteArrayInputStream(head))
					.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
		} catch (IOException e) {
			return -1;
		}
	}
}
