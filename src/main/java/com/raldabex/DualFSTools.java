/*
 * Mirrors the running root partition onto a second partition mounted at /mnt/alt. It copies the
 * working directory tree, the two ssh key directories and a fixed list of single files, then
 * reports the run's duration and a status to a registered driver. registerHook must be called
 * first: it picks the main and alt device pair and stores the driver, and mirror returns at once
 * while no driver is registered. Directory trees go through listFiles and the private mirror,
 * which copy changed files block by block and delete entries missing from the source. All state is
 * static and shared, including a flag that keeps two runs from overlapping.
 */
package com.raldabex;

import drivers.ionopimax.Driver;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.HashSet;
import java.util.List;

/**
 * All members are static, so one JVM holds a single registered driver, one partition pair and one
 * mirror run at a time.
 */
class DualFSTools
{
    private static final String ALT_ROOT_NAME = "/mnt/alt";     // directory to mount alt root
    private static final String MAIN_PARTITION_DUAL_SD = "/dev/mmcblk0p2";         // main root device name, dual SD mode
    private static final String ALT_PARTITION_DUAL_SD = "/dev/mmcblk1p2";          // alt root device name, dual SD mode
    private static final String MAIN_PARTITION_NVME_MMC = "/dev/nvme0n1p2";        // nvme root device name
    private static final String ALT_PARTITION_NVME_MMC = "/dev/mmcblk0p2";         // alt root device name, nvme mode
    /**
     * Each path is copied on its own to the same absolute path below the alt root, e.g.
     * /etc/resolv.conf to /mnt/alt/etc/resolv.conf.
     */
    private static final String [] FILES = new String []
    {
        "/usr/local/bin/raldabex",
        "/etc/network/interfaces",
        "/etc/resolv.conf",
        "/etc/dhcpcd.conf",
        "/etc/wpa_supplicant/wpa_supplicant.conf",
    };
    /**
     * Each entry is mirrored as a whole tree; "." resolves against the working directory, so with
     * working dir /opt/app it maps to /mnt/alt/opt/app.
     */
    private static final String [] DIRS = new String []
    {
        ".",                // any file and dir under the working dir
        "/etc/ssh",         // ssh host key files
        "/root/.ssh"        // root user ssh key files
    };
    /**
     * Names are relative to the working directory and are matched against the alt root plus their
     * absolute form, see isEssentialFile.
     */
    private static final String [] ESSENTIAL_FILES = new String [] // never deleted from the alt root
    {
        "access.ini", 
        "license.txt",
        "raldabex.ini",
        "raldabex.jar",
        "com/raldabex/user.class"
    };
    
    // directories to skip when mirroring to a separate root filesystem
    private static final String [] DIRS_SKIP = new String []
    {
        "data",
        "data_backup",
        "logs",
        "motion"
    };


    /**
     * Holds the driver that receives the end-of-run status; only instances of the two known driver
     * classes are actually notified.
     */
    private static Object         driverHook = null;  
    /**
     * True while a mirror run is in progress; a second caller that sees it set returns without
     * mirroring or reporting.
     */
    private static Boolean        semaphore = false; 
    private static String         mainPartitionPathname = null;
    private static String         altPartitionPathname = null;    
    /**
     * Stays -1 until registerHook succeeds; mode 1 turns on skipping of the DIRS_SKIP entries
     * while listing trees.
     */
    private static int            mirrorMode = -1;

    // register a driver with this class, which is notified at the end of each mirror run through:
    //
    //  dualSdSyncWriteStatus(duration, status)   or   dualFsSyncWriteStatus(duration, status)
    //
    // a status of -1 means an exception has occurred while mirroring;
    // a status of -2 means the partition layout is not the expected one
    // or the alt partition could not be mounted
	
    static void registerHook(Object driver)
    {
        // Defaults to dual SD card mode.
        registerHook (driver, 0);
    }

    static void registerHook(Object driver, int mode)
    {
        driverHook = driver;
        
        switch (mode)
        {
            case 0:     // dual SD card
                mainPartitionPathname = MAIN_PARTITION_DUAL_SD;
                altPartitionPathname = ALT_PARTITION_DUAL_SD;
                mirrorMode = mode;
                break;
                
            case 1:     // nvme and onboard MMC
                mainPartitionPathname = MAIN_PARTITION_NVME_MMC;
                altPartitionPathname = ALT_PARTITION_NVME_MMC;
                mirrorMode = mode;
                break;    
                
            default:
                throw new IllegalArgumentException ("Mode " + mode + " not supported");    
        }
    }

    static void unregisterHook(Object driver)
    {
        // The hook is cleared only when the same driver that was registered asks, so a stale
        // driver cannot unregister a newer one.
        if (driver.equals(driverHook))
        {
            driverHook = null;
        }
    }

    static void mirror()
    {
        if (driverHook == null) return;

        // Test and set happen under one lock, so exactly one of several concurrent callers goes on
        // to mirror.
        synchronized(semaphore)
        {
            if (semaphore) return;
            else semaphore = true;
        }

        long now = System.nanoTime();
        // Ends as the sum of entries synced, e.g. trees returning 3, 0 and 2 plus two copied files
        // give 7; -1 once anything failed, -2 if the alt root could not be prepared.
        int status = 0;
	
        if (checkAndSetAltRoot())
        {
            for (int i = 0; i < DIRS.length; i++)
            {
                int ret = mirror(new File(DIRS[i]), new File(ALT_ROOT_NAME, new File(DIRS[i]).getAbsolutePath()));
                // Once a tree fails the status stays -1; later counts are not added back onto it.
                if (ret == -1)
                {
                    status = -1;
                }
                else if (status != -1)
                {
                    status += ret;
                }
            }

            for (int i = 0; i < FILES.length; i++)
            {
                try
                {
                    // A file missing on both sides has lastModified 0 on each, so copy skips it
                    // and nothing is counted.
                    if (copy( new File (FILES[i]), new File (ALT_ROOT_NAME, FILES[i])) && status != -1)
                    {
                        status++;
                    }
                }
                catch (Exception e)
                {
                    status = -1;
                }
            }
        }
        else
        {
            status = -2;
        }
		
        // After a failure the alt root is unmounted, so the next run goes through the full check,
        // clear and mount again.
        if (status == -1)
        {
            unmountAltRoot();
        }
			    
        if (driverHook instanceof Driver)
        {
            Driver driver = (Driver) driverHook;
            // The elapsed nanoseconds are reported as whole seconds, e.g. 2.6e9 ns rounds to 3.
            driver.dualSdSyncWriteStatus(Math.round((System.nanoTime() - now)/1000000000.0), status);
        }
        else if (driverHook instanceof drivers.stratopimax.Driver)
        {
            drivers.stratopimax.Driver driver = (drivers.stratopimax.Driver) driverHook;
            driver.dualFsSyncWriteStatus(Math.round((System.nanoTime() - now)/1000000000.0), status);       
        }

        // Cleared at the end so the next call can start a new run.
        semaphore = false;
    }

    /**
     * Returns true only when both device nodes exist, the system runs from the main partition and
     * the alt partition ends up mounted at /mnt/alt; any exception gives false.
     */
    private static boolean checkAndSetAltRoot()
    {
        try {
            if ((new File (mainPartitionPathname)).exists() == false || (new File (altPartitionPathname)).exists() == false)
            {
                return false;
            }

            // Refuses to mirror when booted from the other device, so the running root is never
            // used as the destination.
            if (!mainPartitionPathname.equals(getRootDevice()))
            {
                return false;
            }

            if (ALT_ROOT_NAME.equals(getDeviceMountpoint(altPartitionPathname)))
            {
                return true;
            }

            // mount alt partition at mountpoint
            File altRoot = new File(ALT_ROOT_NAME);

            // An existing mount point directory is emptied before mounting, keeping only the
            // essential files; delete with false leaves the directory itself.
            if (altRoot.isDirectory())
            {
                delete(altRoot, false);
            }
            else
            {
                Files.createDirectories(altRoot.toPath());
            }

            String [] command = new String [] {"mount", altPartitionPathname, ALT_ROOT_NAME};
            Runtime runtime = Runtime.getRuntime ();
            Process process = runtime.exec (command);
            BufferedReader errorReader = new BufferedReader (new InputStreamReader(process.getErrorStream()));
            BufferedReader outputReader = new BufferedReader (new InputStreamReader(process.getInputStream()));     

            // The command's output is drained and discarded; success is judged afterwards by
            // reading the mount table, not by the exit code.
            while (errorReader.readLine () != null) { }
            while (outputReader.readLine () != null) { }
            process.waitFor ();
            errorReader.close ();
            outputReader.close ();

            if (ALT_ROOT_NAME.equals(getDeviceMountpoint(altPartitionPathname)))
            {
                return true;
            }
            else
            {
                return false;
            }				
        }
        catch (Exception e)
        {
            return false;
        }
    }

    private static void unmountAltRoot()
    {
        try
        {
            // Any failure of the umount command is ignored.
            String [] command = new String [] {"umount", ALT_ROOT_NAME};
            Runtime runtime = Runtime.getRuntime ();
            Process process = runtime.exec (command);
            BufferedReader errorReader = new BufferedReader (new InputStreamReader(process.getErrorStream()));
            BufferedReader outputReader = new BufferedReader (new InputStreamReader(process.getInputStream()));     

            while (errorReader.readLine () != null) { }
            while (outputReader.readLine () != null) { }
            process.waitFor ();
            errorReader.close ();
            outputReader.close ();
        }
        catch (Exception e) {}
    }

    // return the device pathname of the partition mounted as root,
    // found through /proc/self/mountinfo and its /sys/dev/block link
    private static String getRootDevice()
    {
        try
        {
            String majorMinor = null;
            List<String> lines = Files.readAllLines(Paths.get("/proc/self/mountinfo"));
            for (String line : lines) 
            {
                String[] fields = line.split(" ");
                // In mountinfo the fifth field is the mount point and the third is major:minor, so
                // the first line mounted at "/" gives the root device id.
                if (fields.length >= 5 && fields[4].equals("/")) 
                {
                    majorMinor = fields[2];
                    break;
                }
            }

            if (majorMinor == null)
            {
                return null;
            }

            Path sysPath = Paths.get("/sys/dev/block/" + majorMinor);
            Path target = Files.readSymbolicLink (sysPath);

            // The /sys/dev/block entry is a link to the device's sysfs directory, whose last name
            // is the device name, e.g. a link ending in mmcblk0p2 gives /dev/mmcblk0p2.
            return "/dev/" + target.getFileName();
        }
        catch (Exception e) {}

        return null;
    }

    private static String getDeviceMountpoint(String device)
    {
        try
        {
            Path devPath = Paths.get(device);
            Path sysPath = Paths.get("/sys/class/block/" + devPath.getFileName());

            if (Files.isSymbolicLink(sysPath))
            {
                sysPath = sysPath.toRealPath();
            }

            // The sysfs dev file holds the device's major:minor id, which is then looked up in
            // mountinfo.
            String majorMinor = new String (Files.readAllBytes(sysPath.resolve("dev"))).trim();

            List<String> lines = Files.readAllLines(Paths.get("/proc/self/mountinfo"));

            for (String line : lines)
            {
                String[] fields = line.split(" ");

                // The first matching mount line wins; null is returned when the device is not
                // mounted or any step fails.
                if (fields.length >= 5 && fields[2].equals(majorMinor))
                {
                    return fields[4];
                }
            }
        }
        catch (Exception e) {}

        return null;
    }

    /**
     * Returns the number of entries created, replaced, copied or deleted under dest, or -1 after
     * logging the path being handled when anything throws.
     */
    private static int mirror(File source, File dest)
    {
        HashSet<Path> sourceFiles = new HashSet<Path> ();
        HashSet<Path> destFiles = new HashSet<Path> ();
        Path sourcePath = source.getAbsoluteFile().toPath().normalize();
        Path destPath = dest.getAbsoluteFile().toPath().normalize();
        String  sourceFileName = "undefined";
        int filesSynced = 0;
        	
        try
        {
            // Both sets hold paths relative to their own root, so the same relative path matches
            // an entry in source and dest.
            listFiles(sourcePath, sourcePath, sourceFiles);
            listFiles(destPath, destPath, destFiles);

            for (Path p : sourceFiles)
            {
                sourceFileName = p.toString();
                Path sp = sourcePath.resolve(p);

                // Symbolic links are recreated with the same target rather than followed, and only
                // when the dest link is missing or points elsewhere.
                if (Files.isSymbolicLink(sp))
                {
                    Path destLink = destPath.resolve(p);
                    Path target = Files.readSymbolicLink(sp);

                    if (Files.isSymbolicLink(destLink))
                    {
                        if (Files.readSymbolicLink(destLink).equals(target) == false)
                        {
                            Files.deleteIfExists(destLink);
                            Files.createSymbolicLink(destLink, target);
                            filesSynced++;
                        }
                    }
                    else if (Files.exists(destLink))
                    {
                        delete(destLink.toFile(), true);
                        Files.createSymbolicLink(destLink, target);
                        filesSynced++;
                    }
                    else
                    {
                        Files.createDirectories(destLink.getParent());
                        Files.createSymbolicLink(destLink, target);
                        filesSynced++;
                    }
                }
                else if (Files.isDirectory(sp) == false)
                {
                    File destFile = new File (destPath.toFile(), p.toString());
                    
                    // symbolic links are never copied to the destination, a new symbolic link is created at the destination instead
                    // so if a symbolic link is found it must be that scenario and we need to overwrite it if Files.isSymbolicLink() 
                    // holds true
                    
                    if (Files.isSymbolicLink(destFile.toPath()))
                    {
                        Files.deleteIfExists(destFile.toPath());
                        filesSynced++;        
                    }
                    
                    if (copy(sp.toFile(), destFile))
                    {
                         filesSynced++;
                    }
                }
            }

            sourceFileName = "undefined";

            // Deletion is skipped when the source listed nothing, so an empty or unreadable source
            // cannot wipe the destination tree.
            if (sourceFiles.size() > 0)
            {
                for (Path p : destFiles)
                {
                    sourceFileName = p.toString();

                    if (!sourceFiles.contains(p))
                    {
                        // Directories present only at dest are removed recursively, but essential
                        // files inside them are kept.
                        delete (new File (destPath.toFile(), p.toString()), true);
                        filesSynced++;
                    }
                }
            }

            return filesSynced;
        }
        catch (Exception e)
        {
            raldabex.errorLog("Dual SD Sync Engine: Exception while synching " + sourceFileName + ": " + e);
            return -1;
        }
    }

    /**
     * Returns false without touching dest when both modification times match; otherwise it updates
     * dest in place and returns true, even if no block differed.
     */
    private static boolean copy(File source, File dest) throws Exception
    {
        final int FILE_BLOCK_SIZE = 65536;
        FileChannel sourceChannel = null;
        FileChannel destChannel = null;

        long p, sourceSize;
        int sourceLen, destLen;

        ByteBuffer sourceBuffer = ByteBuffer.allocate(FILE_BLOCK_SIZE);
        ByteBuffer destBuffer = ByteBuffer.allocate(FILE_BLOCK_SIZE);

        // The time is copied onto dest at the end, so a file copied earlier and unchanged since is
        // skipped here.
        if (source.lastModified() == dest.lastModified()) return false;

        try
        {
            File destDir = dest.getParentFile();

            if (destDir.isDirectory() == false)
            {
                Files.createDirectories(destDir.toPath());
            }

            sourceChannel = FileChannel.open(source.toPath(), StandardOpenOption.READ);
            destChannel = FileChannel.open(dest.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.READ);
            sourceSize = sourceChannel.size();

            if (sourceSize > 0)
            {
                // Works in 64 KiB blocks at the same offset in both files, e.g. a 100000-byte
                // source is handled at offsets 0 and 65536, the second reading 34464 bytes.
                for (p = 0; p < sourceSize; p += FILE_BLOCK_SIZE)
                {
                    sourceBuffer.clear();    
                    destBuffer.clear(); 

                    sourceLen = sourceChannel.read(sourceBuffer, p);
                    // Reading dest past its end returns fewer bytes or -1, so a shorter dest fails
                    // the length check below and the block is written.
                    destLen = destChannel.read(destBuffer, p);

                    sourceBuffer.position(0); 
                    destBuffer.position(0);

                    // only blocks that differ are written
                    if (sourceLen != destLen || sourceBuffer.compareTo(destBuffer) != 0)
                    {
                        sourceBuffer.position(0);
                        // The limit keeps the write to the bytes actually read in this block.
                        sourceBuffer.limit(sourceLen);

                        if (destChannel.write (sourceBuffer, p) != sourceLen)
                        {
                            throw new IOException ("write error");
                        }
                    }
                }
            }

            // Truncating to the source size drops any trailing dest bytes when the source has
            // shrunk.
            destChannel.truncate(sourceSize);
            dest.setLastModified(source.lastModified());
            Files.setPosixFilePermissions(dest.toPath(), Files.getPosixFilePermissions(source.toPath()));
        }
        finally
        {
            if (sourceChannel != null) sourceChannel.close();
            if (destChannel != null) destChannel.close();
        }

        return true;
    }

    /**
     * Deletes children depth first; self false keeps f itself, and essential files are kept while
     * still reported as deleted.
     */
    private static boolean delete(File f, boolean self) throws Exception
    {
        int i;

        if (f.isDirectory())
        {
            File [] files = f.listFiles();

            for (i = 0; i < files.length; i++)
            {
                // Return values of nested deletes are ignored, so a directory still holding an
                // essential file stays without raising an error.
                delete(files[i], true);
            }
        }

        if (self)
        {
            return (isEssentialFile(f) ? true : f.delete());
        }
        else
        {
            return true;
        }
    }

    private static boolean isEssentialFile(File f) throws Exception
    {
        for (int i = 0; i < ESSENTIAL_FILES.length; i++)
        {
            // The essential name is made absolute against the working directory and placed under
            // the alt root, e.g. working dir /opt/app gives /mnt/alt/opt/app/raldabex.jar.
            if (f.equals(new File (ALT_ROOT_NAME, new File (ESSENTIAL_FILES[i]).getAbsolutePath())))
            {
                return true;
            }
        }

        return false;
    }
    
    private static boolean isSkipDir(File f) throws Exception
    {
        for (int i = 0; i < DIRS_SKIP.length; i++)
        {
            // The argument is a path relative to the mirrored root, so only direct children match,
            // e.g. "logs" but not "sub/logs".
            if (f.equals(new File(DIRS_SKIP[i])))
            {
                return true;
            }
        }
        
        return false;
    }

    private static void listFiles(Path root, Path dir, HashSet<Path> files) throws Exception
    {
        File [] children;
        
        // Skipped directories are left out of both source and dest listings, so their contents are
        // neither copied nor deleted at the destination.
        if (mirrorMode == 1 && isSkipDir (root.relativize(dir).toFile()))
        {
            return;
        }
        
        // The root relativizes to an empty path, so it is not added as an entry itself.
        if (dir.equals(root) == false)
        {
            files.add(root.relativize(dir));
        }

        // Links to directories are listed but not descended into, which lets mirror recreate them
        // as links.
        if (Files.isSymbolicLink(dir) == false && Files.isDirectory(dir) == true)
        {
            children = dir.toFile().listFiles();

            for (int i = 0; i < children.length; i++)
            {
                listFiles(root, children [i].toPath(), files);
            }
        }
    }
}
