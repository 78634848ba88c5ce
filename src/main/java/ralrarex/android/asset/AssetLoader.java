/*
 * Turns an asset name into an ordered list of candidate paths by screen density and locale, opens
 * the first one the APK's asset manager has, and reads it fully into memory. Density bucket and
 * locale are computed on first use, and a non-null country marks that as done. readBytes can check
 * CRC32 pairs given to setChecksums, and once setChecksums has been called it passes the bytes to
 * XorCipher. openStream and exists use the same lookup.
 */
package ralrarex.android.asset;

import android.content.res.AssetManager;
import android.util.DisplayMetrics;
import android.view.Display;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Locale;

import lombok.SneakyThrows;

import ralrarex.android.ui.IApplication;
import ralrarex.android.util.CodecException;
import ralrarex.android.util.Crc32;
import ralrarex.android.util.DataStreams;
import ralrarex.android.util.LocaleStrings;
import ralrarex.android.util.StringUtil;
import ralrarex.android.util.XorCipher;
import ralrarex.game.server.ServerApi;

/**
 * Reads assets from the APK file.
 *
 */
public final class AssetLoader {
    
    /**
     * @return
     *            The stream of the asset (or null to signal no asset found).
     */
    private static InputStream openAsset(
            AssetManager manager, final String filename) {
        
        InputStream is = null;
        try {
            // Any failure here, including a missing file, gives null so the caller can try the
            // next candidate.
            final String normalFilename = ServerApi.normalizeAssetName(filename);
            is = manager.open(normalFilename);
        } catch (Exception e) {
            is = null;
        }
        return is;
    }
    
    public static InputStream openStream(final String filename) {
        // Goes through readBytes, so checksum checks and unscrambling apply here as well.
        final byte[] data = readBytes(filename);
        return data == null ? null : new ByteArrayInputStream(data);
    }
    
    /**
     * Index into densityFolders, from 0 to 3, chosen from the display dpi.
     */
    protected static int densityBucket;
	protected static final String[] densityFolders = {
		"drawable-ldpi",
		"drawable-mdpi",
		"drawable-hdpi",
		"drawable-xhdpi",
	};
    
    protected static String language;
    protected static String country;
    
    /**
     * Flat pairs: each even index holds the CRC32 of a filename's bytes and the next index holds
     * the CRC32 of that file's contents.
     */
    private static long[] checksums;
    private static boolean checksumsSet;
    
    private static void initDensityAndLocale() {
        IApplication app = IApplication.getInstance();
        
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = app.getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);
        
        float logicalDensity = metrics.density;
        // Rounds to the nearest dpi. For example, density 1.5 gives 240 and bucket 2 (hdpi), and
        // density 2.0 gives 320 and bucket 3.
        int dpi = (int) (logicalDensity * 160 + 0.5f);
        if (0 <= dpi && dpi < 140)
        	densityBucket = 0;
        else if (140 <= dpi && dpi < 180)
        	densityBucket = 1;
        else if (180 <= dpi && dpi < 250)
        	densityBucket = 2;
        else if (250 <= dpi)
        	densityBucket = 3;
        
        Locale locale = Locale.getDefault();
        language = locale.getLanguage().toLowerCase();
        country = locale.getCountry().toLowerCase();
    }
    
    /**
     * Any call, even with null, turns on unscrambling in readBytes. A null or empty array only
     * skips checksum validation.
     */
    public static void setChecksums(long[] chk) {
        checksums = chk;
        checksumsSet = true;
    }
    
    public static String[] getCandidatePaths(String filename) {
        if (country == null) {
            initDensityAndLocale();
        }
        filename = ServerApi.normalizeAssetName(filename);
        
        // Look for the file in each directory.
        String[] fileParts = StringUtil.split(filename, "/", true, false);
        final String justFilename = fileParts[fileParts.length - 1];
        String nf = "";
        for (int j = 0; j < fileParts.length - 1; ++j) {
            nf += fileParts[j] + "/";
        }        
        
        // Each density folder gives two entries and the base directory gives two more, so the 10
        // slots are exactly filled.
        String[] files = new String[densityFolders.length * 2 + 2];
        
        int k = 0;
        // Tries the current density and every higher one first, then lower ones in descending
        // order. Inside each folder the lproj subfolder comes before the plain one. For bucket 2
        // the order is hdpi, xhdpi, mdpi, ldpi.
        for (int i = densityBucket; i < densityFolders.length; ++i) {
        	
        	// lproj
        	files[k++] = nf + densityFolders[i] + "/" + LocaleStrings.getLprojName()
	                + "/" + justFilename;
        	
        	// No lproj
	        files[k++] = nf + densityFolders[i] + "/" + justFilename;
        }
        
        for (int i = densityBucket - 1; i >= 0; --i) {
        	
        	// lproj
        	files[k++] = nf + densityFolders[i] + "/" + LocaleStrings.getLprojName()
        		+ "/" + justFilename;
        	
        	// No lproj
	        files[k++] = nf + densityFolders[i] + "/" + justFilename;
        }
        
        // Last resort: the directory without any density folder, with the localized path first.
        files[k++] = nf + LocaleStrings.getLprojName() + "/" + justFilename;
        files[k++] = nf + justFilename;
        
        return files;
    }
    
    private static InputStream openCandidate(final String filename) {
        
        // Look for the file in the asset manager.
        IApplication app = IApplication.getInstance();
        AssetManager manager = app.getAssets();
        // The first candidate that opens wins.
        String[] files = getCandidatePaths(ServerApi.normalizeAssetName(filename));
        for (int i = 0; i < files.length; ++i) {
            InputStream stream = openAsset(manager, files[i]);
            if (stream == null) {
                continue;
            }
            return stream;
        }
        return null;
    }
    
    /**
     * Lets the CodecException thrown below leave the method without being declared.
     */
    @SneakyThrows
    public static byte[] readBytes(String filename) {
        InputStream is = null;
        byte[] data = null;
        if (country == null) {
            initDensityAndLocale();
        }
        try {
            is = openCandidate(filename);
            if (is == null) {
                return null;
            }
            data = DataStreams.readAll(is);
            
            // Validate against the checksum.
            if (checksums != null && checksums.length > 0) {
                // The name is hashed as the caller passed it, not in its normalized form.
                long fileHash = Crc32.checksum(filename.getBytes());
                boolean found = false;
                // Only the first entry whose name matches is checked. If no name matches, the read
                // fails just as it does for a content mismatch.
                for (int i = 0; i < checksums.length; i += 2) {
                    if (checksums[i + 0] == fileHash) {
                        // It matches, sum the file.
                        long fileDataHash = Crc32.checksum(data);
                        found = checksums[i + 1] == fileDataHash;
                        break;
                    }
                }
                if (!found) {
                    // The finally block still closes the stream when this is thrown.
                    throw new CodecException();
                }
            }
            
            // Unscramble.
            if (checksumsSet) {
                XorCipher.unscramble(data);
            }
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {}
            }
        }
        return data;
    }
    
    public static boolean exists(String filename) {
        if (country == null) {
            initDensityAndLocale();
        }
        boolean exists = false;
        InputStream is = null;
        try {
            is = openCandidate(filename);
            // Only checks that some candidate opens; checksums are not checked here.
            exists = is != null;
        } catch (Exception e) {
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {}
            }
        }
        return exists;
    }
}
