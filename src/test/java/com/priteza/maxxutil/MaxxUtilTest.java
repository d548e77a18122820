/*
 * Tests the utility package: MaxxFXIniReader's parsing of sections, keys and comments, MaxxConf
 * with no configuration loaded, FS copies into the app's files folder, md5 digests of streams and
 * files, MaxxSenseAppInfo through a Parcel, and the PEQ2 parameter number helpers in MaxxDefines.
 * The file helper writes one fixed file in the cache directory and overwrites it on each call;
 * text is encoded as UTF-8 throughout.
 */
package com.priteza.maxxutil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MaxxUtilTest
{
    private final Context mContext = RuntimeEnvironment.getApplication();

    private static MaxxFXIniReader read(String ini) throws IOException
    {
        return new MaxxFXIniReader(new ByteArrayInputStream(ini.getBytes(StandardCharsets.UTF_8)));
    }

    private File file(String content) throws IOException
    {
        File file = new File(mContext.getCacheDir(), "source");
        try (FileOutputStream out = new FileOutputStream(file))
        {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    @Test
    public void iniReaderParsesSectionsKeysAndComments() throws IOException
    {
        // Keys before any section are dropped, section names, keys and values are trimmed, lines
        // starting with ; or # are comments, a value is split at its first = only, and non-ASCII
        // text survives.
        MaxxFXIniReader reader = read("early=dropped\n[ Audio ]\n; comment=no\n# also=no\n gain = 3 \nmps=a=b\n[Volume]\nlevel=Lautstärke\n");

        assertEquals("3", reader.getValue("Audio", "gain", "x"));
        assertEquals("a=b", reader.getValue("Audio", "mps", "x"));
        assertEquals("Lautstärke", reader.getValue("Volume", "level", "x"));
        // Audio holds two keys, gain and mps; the comment lines add none.
        assertEquals(2, reader.getProperties("Audio").size());
        assertEquals(2, reader.getSections().size());
        assertEquals("x", reader.getValue("Audio", "early", "x"));
        assertEquals("x", reader.getValue("None", "gain", "x"));
    }

    @Test
    public void confWithoutFileGivesDefaultsAndNoSections()
    {
        MaxxConf conf = new MaxxConf(mContext);

        // Nothing is loaded, so every lookup below falls back to its default or to an empty
        // collection.
        assertFalse(conf.isLoaded());
        assertEquals("default", conf.getValue("Audio", "gain", "default"));
        assertTrue(conf.getSections().isEmpty());
        assertTrue(conf.getProperties("Audio").isEmpty());
    }

    @Test
    public void copiesFileIntoDataFolder() throws IOException
    {
        // Copies the cache file into the app's private files under the name file_copy.
        FS.CopyFileToData(mContext, file("payload").getPath(), "file_copy", Context.MODE_PRIVATE);

        assertArrayEquals("payload".getBytes(), Files.readAllBytes(mContext.getFileStreamPath("file_copy").toPath()));
    }

    @Test
    public void missingSourceLeavesNoFile()
    {
        // Neither a missing asset nor a missing path creates a destination file, and neither call
        // throws.
        FS.CopyFileFromAssetsToData(mContext, "missing.txt", "asset_copy", Context.MODE_PRIVATE);
        FS.CopyFileToData(mContext, "/no/such/file", "file_copy", Context.MODE_PRIVATE);

        assertFalse(mContext.getFileStreamPath("asset_copy").exists());
        assertFalse(mContext.getFileStreamPath("file_copy").exists());
    }

    @Test
    public void md5OfStreamAndFile() throws IOException
    {
        // The well-known MD5 digests of empty input and of abc, as lowercase hex.
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", md5.Md5CalcStream(new ByteArrayInputStream(new byte[0])));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", md5.Md5Calc(file("abc").getPath()));
        // A path that cannot be read gives an empty string rather than an exception.
        assertEquals("", md5.Md5Calc("/no/such/file"));
    }

    @Test
    public void maxxSenseAppInfoTravelsThroughParcel()
    {
        MaxxSenseAppInfo app = new MaxxSenseAppInfo();
        app.setPackageName("com.example.player");
        app.setLabel("Player");
        app.setSoundMode(MaxxDefines.SOUNDMODE_MOVIE);
        Parcel parcel = Parcel.obtain();
        app.writeToParcel(parcel, 0);
        // Rewinds so the creator reads from the start of what was written.
        parcel.setDataPosition(0);

        MaxxSenseAppInfo read = MaxxSenseAppInfo.CREATOR.createFromParcel(parcel);

        assertEquals("com.example.player", read.getPackageName());
        assertEquals("Player", read.getLabel());
        assertEquals(MaxxDefines.SOUNDMODE_MOVIE, read.getSoundMode());
    }

    @Test
    public void peq2ParameterIdsRoundTripAndOthersAreRejected()
    {
        for (int band = 0; band < MaxxDefines.ALG_NUM_OF_PEQ2_BANDS; band++)
        {
            // Each slot from the type slot to the active slot of each band must give a number that
            // decodes back to its band and slot.
            for (int slot = MaxxDefines.ALG_EQ2_BP_TYPE; slot <= MaxxDefines.ALG_EQ2_BP_ACTIVE; slot++)
            {
                int parameter = MaxxDefines.calculatePeq2ParameterIndex(band, slot);
                assertTrue(MaxxDefines.isPeq2Parameter(parameter));
                assertEquals(band, MaxxDefines.getPeq2BandIndex(parameter));
                assertEquals(slot, MaxxDefines.getPeq2BandParameter(parameter));
            }
        }
        // Sample numbers that belong to no band must be rejected.
        assertFalse(MaxxDefines.isPeq2Parameter(39));
        assertFalse(MaxxDefines.isPeq2Parameter(44));
        assertFalse(MaxxDefines.isPeq2Parameter(140));
    }
}
