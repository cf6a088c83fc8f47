package dornelix.core.common;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * IOUtils reading a file as text and comparing a stream with a file.
 */
public class IOUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void readsMultibyteFileLongerThanOneRead() throws Exception {
        String text = "a" + "é".repeat(10000); // a two-byte char straddles the 16384-byte read
        File file = tmp.newFile();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        assertEquals(text, IOUtils.readFile(file, "UTF-8"));
    }

    @Test
    public void comparesStreamGivingShortReadsWithFile() throws Exception {
        byte[] data = "0123456789".repeat(200).getBytes("us-ascii");
        File file = tmp.newFile();
        Files.write(file.toPath(), data);
        // the stream hands out at most 100 bytes a read and claims nothing available
        StreamHolder sh = () -> new FilterInputStream(new ByteArrayInputStream(data)) {
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 100));
            }
            public int available() {
                return 0;
            }
        };
        assertTrue(IOUtils.areStreamAndFileIdentical(sh, file));
        Files.write(file.toPath(), Arrays.copyOf(data, data.length - 1));
        assertFalse(IOUtils.areStreamAndFileIdentical(sh, file));
    }
}
