package com.obnomex.pdftest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obnomex.p4p.App;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import host.Host;

/** The pdftest program's start: `mvn -B test -Dtest=PdfTestStartTest` prints its first screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PdfTestApp.class)
public class PdfTestStartTest {

	@BeforeClass
	public static void standIn() throws Exception {
		Host.startStandIn();
	}

	@Test
	public void startListsTheStandInsIssues() {
		PdfTestMainActivity a = Host.start(PdfTestMainActivity.class);
		String screen = Host.screen(a);
		// Printed before the asserts, so the screen shows even when they fail.
		System.out.println(screen);
		assertEquals(1, App.get().getState().getStatusCode());
		// The screen is the assertion message, so a failure shows it in full.
		assertTrue(screen, screen.contains("Demo Tageszeitung") && screen.contains("Demo Magazin"));
	}
}
