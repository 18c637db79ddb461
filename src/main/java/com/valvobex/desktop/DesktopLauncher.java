/*
 * Starts the desktop client: it builds an LWJGL window configuration with title, two icon sizes
 * and a 554x416 window, then runs the game application with the desktop platform service.
 */
package com.valvobex.desktop;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.backends.lwjgl.LwjglApplication;
import com.badlogic.gdx.backends.lwjgl.LwjglApplicationConfiguration;
import com.valvobex.DarkfireClientApplication;
import com.valvobex.desktop.platformspec.PlatformSpecificServiceDesktopImpl;

public class DesktopLauncher {
	public static void main (String[] arg) {
		LwjglApplicationConfiguration config = new LwjglApplicationConfiguration();
        config.title = "Darkfire RPG";
        // Internal file type means the icons are read from the bundled application files.
        config.addIcon("app_icon_128x128.png", Files.FileType.Internal);
        config.addIcon("app_icon_32x32.png", Files.FileType.Internal);
        config.height = 416;
        config.width = 554;
		PlatformSpecificServiceDesktopImpl platformSpecificServiceDesktop
                = new PlatformSpecificServiceDesktopImpl();
		// Constructing LwjglApplication opens the window and runs the application loop.
		new LwjglApplication(new DarkfireClientApplication(
                platformSpecificServiceDesktop), config);
	}
}
