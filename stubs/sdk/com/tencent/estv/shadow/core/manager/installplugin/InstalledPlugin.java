package com.tencent.estv.shadow.core.manager.installplugin;

import java.io.File;

/**
 * Stand-in for the Shadow plugin runtime's InstalledPlugin (renamed package): a plugin zip
 * unpacked into installDir, where each part key has its own folder with a lib/ folder for native
 * libraries.
 */
public class InstalledPlugin {
    public final File installDir;

    public InstalledPlugin(File installDir) {
        this.installDir = installDir;
    }

    public Part getPlugin(String partKey) {
        return new Part(new File(new File(installDir, partKey), "lib"));
    }

    public static class Part {
        public final File libraryDir;

        Part(File libraryDir) {
            this.libraryDir = libraryDir;
        }
    }
}
