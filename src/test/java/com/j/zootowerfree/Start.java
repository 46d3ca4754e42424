/*
 * With NATIVE graphics mode the canvas paints real pixels, so what the window draws ends up in the
 * bitmap that is written to disk.
 */
package com.j.zootowerfree;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches ZooTower in Robolectric and saves what its window shows to
 * target/zootower.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		// setupActivity takes the activity through create, start, resume and visible, so the decor
		// view has been laid out before its size is read.
		ZooTower activity = Robolectric.setupActivity(ZooTower.class);
		View window = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(),
				window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and FileOutputStream throws if there is
		// no target folder there.
		File png = new File("target/zootower.png");
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("ZooTower's screen: " + png.getAbsolutePath());
	}
}
