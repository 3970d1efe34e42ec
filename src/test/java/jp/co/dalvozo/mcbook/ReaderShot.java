package jp.co.dalvozo.mcbook;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the reader on a book file the way a host app does and writes a PNG of its window:
 * <pre>mvn test -Dtest=ReaderShot -Dbook=/path/book.epub [-Dshot=/path/out.png]</pre>
 * The book is an EPUB or a .mcc file; the PNG goes to target/reader.png unless -Dshot says.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderShot {

	@Test
	public void shot() throws Exception {
		String book = System.getProperty("book");
		if (book == null)
			throw new IllegalArgumentException("give the book file with -Dbook=<file.epub|file.mcc>");
		File out = new File(System.getProperty("shot", "target/reader.png")).getAbsoluteFile();
		MCBookViewerOptions options = new MCBookViewerOptions();
		options.contentId = new File(book).getName();
		options.contentVersion = "1";
		MainActivity reader = open(new File(book).getAbsoluteFile(), options).get();
		View window = reader.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		out.getParentFile().mkdirs();
		try (FileOutputStream stream = new FileOutputStream(out)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		System.out.println("screenshot " + out + ": page " + reader.pageView.getPageNumber()
				+ " of " + reader.pageView.getLastPageNumber() + ", text position " + reader.pageView.getTextPositionHead());
	}

	/**
	 * The host's part: an activity calls launchViewer, the started intent goes to Robolectric's
	 * activity controller, and the startup chain runs until the first page shows.
	 */
	static ActivityController<MainActivity> open(File book, MCBookViewerOptions options) {
		Intent started = launch(book, options);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, started).setup();
		MainActivity reader = controller.get();
		run(() -> reader.pageView != null && reader.pageView.getVisibility() == View.VISIBLE
				&& reader.pageView.getCurrentSheetInfo() != null);
		return controller;
	}

	/** Calls launchViewer from a host activity and returns the intent it started. */
	static Intent launch(File book, MCBookViewerOptions options) {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		long result = MCBookViewerLauncher.launchViewer(host, 1, Uri.fromFile(book), options);
		if (result != 0)
			throw new IllegalStateException("launchViewer returned " + result);
		return Shadows.shadowOf(host).getNextStartedActivity();
	}

	/** Runs the main looper, letting background tasks work, until done holds (at most 20 s). */
	static void run(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 20000L;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				android.app.Dialog alert = ShadowDialog.getLatestDialog();
				throw new AssertionError("the reader did not get there in 20 s"
						+ (alert instanceof android.app.AlertDialog ? "; it shows: " + Shadows.shadowOf((android.app.AlertDialog) alert).getMessage() : ""));
			}
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}
}
