/*
 * A Robolectric shadow of MediaRecorder: start writes the fixed SOUND bytes to the output path, so
 * code that records and then reads the file finds content there.
 */
package com.android.hbs.beibouchat;

import android.media.MediaRecorder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/** The phone's microphone: a recorder that starts writes its sound where it was told to. */
@Implements(MediaRecorder.class)
public class Microphone extends ShadowMediaRecorder {
	public static final byte[] SOUND = "#!AMR\n a voice".getBytes(StandardCharsets.UTF_8);

	@Implementation
	protected void start() {
		super.start();
		try {
			Files.write(Paths.get(getOutputPath()), SOUND);
		} catch (IOException e) {
			// start declares no checked exception, so a write failure is rethrown unchecked and
			// fails the test.
			throw new IllegalStateException(e);
		}
	}
}
