package com.alvavan.sunno;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AboutTest extends JobTest {
	/** J27: Home's menu opens About with name, version, company and copyright. */
	@Test
	public void showsNameVersionCompanyCopyright() {
		menu(home("alice", "alice123"), R.id.menu_home_about);
		About about = host.runUntil(About.class, 5000);
		assertEquals("[Sunno] [Version 1.0.0] [Alvavan] [Copyright (C) Alvavan. All rights reserved.]",
				AppHost.texts((android.view.View) about.findViewById(R.id.widget30).getParent()));
	}
}
