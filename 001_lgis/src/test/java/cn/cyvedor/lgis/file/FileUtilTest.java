/*
 * Tests FileUtil against real files in a JUnit temporary directory. The tests build zip archives,
 * extract them, search the extracted tree, save uploads, sum directory sizes and detect .dbf text
 * encodings. Each test writes its own inputs, so every assertion depends only on bytes written
 * here.
 */
package cn.cyvedor.lgis.file;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockMultipartFile;

class FileUtilTest {

    @TempDir
    Path dir;

    /**
     * Writes each named entry into data.zip with its own name as content; a name with a slash,
     * such as sub/b.shp, ends up in a nested directory once extracted.
     */
    private Path zip(String... entryNames) throws IOException {
        Path zip = dir.resolve("data.zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            for (String name : entryNames) {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return zip;
    }

    @Test
    void unzipsAndFindsFilesThenDeletesTheTree() throws IOException {
        Path extracted = FileUtil.extractZipFileToTemp(zip("a.shp", "sub/b.shp", "sub/road_b.txt"));

        assertThat(FileUtil.getFileByFileExtension(extracted, ".shp")).extracting(path -> path.getFileName().toString())
                .containsExactlyInAnyOrder("a.shp", "b.shp");
        // b.shp lies under sub, so only the recursive search finds it.
        assertThat(FileUtil.getFileByFileName(extracted, "b.shp", true)).hasSize(1);
        assertThat(FileUtil.getFileByFileName(extracted, "b.shp", false)).isEmpty();
        // Of the three names only a.shp and road_b.txt exist, so the missing none.dbf is skipped
        // and the count is 2.
        assertThat(FileUtil.getFileByFileName(extracted, List.of("a.shp", "road_b.txt", "none.dbf"), true)).hasSize(2);
        // The fragment b. occurs in b.shp and in road_b.txt, both under sub, while the top-level
        // a.shp lacks it.
        assertThat(FileUtil.getFileByFuzzyMatchingFilename(extracted, "b.", true)).hasSize(2);
        assertThat(FileUtil.getFileByFuzzyMatchingFilename(extracted, "b.", false)).isEmpty();

        Path roadFile = extracted.resolve("sub/road_b.txt");
        assertThat(FileUtil.getFileExtension(roadFile)).isEqualTo(".txt");
        // Only the text after the last dot counts, and a trailing dot gives null rather than an
        // empty extension.
        assertThat(FileUtil.getFileExtension("archive.tar.gz")).isEqualTo(".gz");
        assertThat(FileUtil.getFileExtension("name.")).isNull();
        assertThat(FileUtil.getFileNameWithoutExtension(roadFile)).isEqualTo("road_b");
        assertThat(FileUtil.validateFileType("A.ZIP", FileType.ZIP)).isTrue();
        assertThat(FileUtil.validateFileType(roadFile, FileType.SHP)).isFalse();

        FileUtil.delete(extracted);
        FileUtil.delete(null);
        assertThat(extracted).doesNotExist();
    }

    @Test
    void refusesAnEntryThatEscapesTheTarget() throws IOException {
        Path zip = zip("ok.txt", "../escaped.txt");
        Path target = Files.createDirectory(dir.resolve("target"));

        // The second entry would resolve outside target, so extraction throws an IOException
        // naming that entry and writes nothing into the parent directory.
        assertThatThrownBy(() -> FileUtil.extractZipFile(zip, target)).isInstanceOf(IOException.class)
                .hasMessageContaining("../escaped.txt");
        assertThat(dir.resolve("escaped.txt")).doesNotExist();
    }

    @Test
    void sumsDirectorySizesAndReadsThemOut() throws IOException {
        Files.write(dir.resolve("a.bin"), new byte[1000]);
        Files.write(Files.createDirectory(dir.resolve("sub")).resolve("b.bin"), new byte[536]);

        // The 1000 bytes at the top plus the 536 bytes in sub sum to 1536, and 1536 / 1024 prints
        // as 1.5 KB. A size of 1023 stays below one kilobyte, so it prints in bytes with a
        // grouping comma, and zero prints as a bare 0.
        assertThat(FileUtil.getDirectorySize(dir)).isEqualTo(1536);
        assertThat(FileUtil.readableFileSize(1536)).isEqualTo("1.5 KB");
        assertThat(FileUtil.readableFileSize(1023)).isEqualTo("1,023 B");
        assertThat(FileUtil.readableFileSize(0)).isEqualTo("0");
    }

    @Test
    void savesAnUploadToATempFileWithItsExtension() throws IOException {
        Path saved = FileUtil.saveMultipartFileToTemp(new MockMultipartFile("file", "roads.zip", null, new byte[] {1, 2, 3}));

        assertThat(saved.getFileName().toString()).endsWith(".zip");
        assertThat(Files.readAllBytes(saved)).containsExactly(1, 2, 3);
        // An upload with no bytes, or with no extension in its original name, gives null instead
        // of a file.
        assertThat(FileUtil.saveMultipartFileToTemp(new MockMultipartFile("file", "empty.zip", null, new byte[0]))).isNull();
        assertThat(FileUtil.saveMultipartFileToTemp(new MockMultipartFile("file", "noextension", null, new byte[] {1}))).isNull();
        Files.delete(saved);
    }

    /** A .dbf whose binary header holds bytes above 0x7F, followed by one record of text. */
    private Path dbf(String text, Charset charset) throws IOException {
        byte[] header = new byte[65];
        header[0] = 3;
        header[4] = (byte) 0xC8;
        header[8] = 65;
        header[10] = (byte) 0xF1;
        header[64] = 0x0D;
        // The record is one space followed by the text repeated five times, encoded in the charset
        // under test, and the file is named after that charset.
        byte[] record = (" " + text.repeat(5)).getBytes(charset);
        Path dbf = dir.resolve(charset.name() + ".dbf");
        try (OutputStream out = Files.newOutputStream(dbf)) {
            out.write(header);
            out.write(record);
        }
        return dbf;
    }

    @Test
    void detectsTheTextEncodingOfADbf() throws IOException {
        String text = "武汉市江岸区道路名称与行政区划代码，长江大桥，黄鹤楼公园。";

        assertThat(FileUtil.detectEncoding(dbf(text, StandardCharsets.UTF_8))).isEqualTo("UTF-8");
        // GBK-encoded text is reported as GB18030 when no .cpg is present.
        assertThat(FileUtil.detectEncoding(dbf(text, Charset.forName("GBK")))).isEqualTo("GB18030");

        // a .cpg beside the .dbf names its code page, unless Java knows no such charset
        Path dbf = dbf("带洞面", Charset.forName("GBK"));
        // Read before any .cpg exists, so it holds the byte-based result that an unusable .cpg
        // must fall back to.
        String detected = FileUtil.detectEncoding(dbf);
        // The .cpg shares the base name of GBK.dbf, and its trailing newline must not stop the
        // name from being recognised.
        Files.writeString(dir.resolve("GBK.cpg"), "GBK\n");
        assertThat(FileUtil.detectEncoding(dbf)).isEqualTo("GBK");
        Files.writeString(dir.resolve("GBK.cpg"), "no code page");
        assertThat(FileUtil.detectEncoding(dbf)).isEqualTo(detected);
    }
}
