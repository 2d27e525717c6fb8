/*
 * Static helpers for handling uploaded files. They save an upload as a temp file and unpack zip
 * archives, rejecting entries that would land outside the target. They also find files by exact
 * name, substring or extension, size and delete directory trees, and guess the text encoding of
 * .dbf files. validateFileType compares the dot-prefixed result of getFileExtension against
 * FileType values, ignoring case. The methods chain as saveMultipartFileToTemp, then
 * extractZipFileToTemp, then the search methods on the extracted directory. The class keeps no
 * state, so callers own every temp file and directory it creates and can remove them with delete.
 */
package cn.cyvedor.lgis.file;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mozilla.universalchardet.UniversalDetector;
import org.springframework.web.multipart.MultipartFile;

public class FileUtil {
    private FileUtil() {
    }

    /**
     * 获取指定目录下的所有文件大小
     * <p>
     * 当目标非目录时，抛出IOException
     *
     * @param directory 目标目录
     * @return 文件大小
     * @throws IOException 文件可能不存在，或者目标非目录，防止获取磁盘大小出现意外错误
     */
    public static long getDirectorySize(Path directory) throws IOException {
        long size = 0;
        // Recurses into each subdirectory and adds the byte size of every other entry. An empty
        // directory gives 0, and Files.newDirectoryStream throws NotDirectoryException when the
        // path is not a directory.
        try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(directory)) {
            for (Path file : directoryStream) {
                if (Files.isDirectory(file)) {
                    size += getDirectorySize(file);
                } else {
                    size += Files.size(file);
                }
            }
        }

        return size;
    }

    /**
     * 返回文件字节大小对应的易读的格式
     *
     * @param size 文件字节数值
     * @return 易读格式
     */
    public static String readableFileSize(long size) {
        // Zero and negative sizes return a bare "0" with no unit, which also keeps Math.log10 away
        // from non-positive input.
        if (size <= 0) return "0";
        final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
        // The unit index is the whole part of the log base 1024 of the size, e.g. 1536 bytes gives
        // log10(1536)/log10(1024) ≈ 1.06, so index 1 and unit KB.
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        // The size is divided by 1024 to that power and formatted with grouping and at most two
        // decimals, so 1536 becomes "1.5 KB" and 1023 becomes "1,023 B".
        return new DecimalFormat("#,###.##").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    /**
     * 根据文件后缀筛选文件
     *
     * @param targetDir  目标目录
     * @param extensions 文件后缀（包括.）
     * @return java.util.List<java.nio.file.Path>
     */
    public static List<Path> getFileByFileExtension(Path targetDir, String... extensions) throws IOException {
        List<Path> response = new ArrayList<>();
        // The filter does the recursion itself: a subdirectory's matches are added straight into
        // the result and false is returned so the subdirectory is not listed. The filter runs
        // while the stream is iterated, so nested matches can appear before files of the current
        // directory.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(targetDir, entry -> {
            if (Files.isDirectory(entry)) {
                response.addAll(getFileByFileExtension(entry, extensions));
                return false;
            }
            String fileName = entry.getFileName().toString();
            for (String beSupportFileExtension : extensions) {
                // Matching is a case-sensitive suffix test on the file name, so ".shp" accepts
                // "a.shp" but not "a.SHP"; with no extensions given, nothing matches.
                if (fileName.endsWith(beSupportFileExtension)) {
                    return true;
                }
            }
            return false;
        })) {
            for (Path file : stream) {
                response.add(file);
            }
        }

        return response;
    }

    /**
     * 根据文件文件名筛选文件
     *
     * @param targetDir 目标目录
     * @param fileName  指定文件名
     * @param isNested  是否嵌套子目录
     * @return List<Path>
     */
    public static List<Path> getFileByFileName(Path targetDir, String fileName, boolean isNested) throws IOException {
        List<Path> foundFiles = new ArrayList<>();
        // A missing path or a regular file yields an empty list rather than an exception.
        if (!Files.isDirectory(targetDir)) {
            return foundFiles;
        }
        if (isNested) {
            // walkFileTree descends into every subdirectory; only visitFile is overridden, so
            // directories themselves are never matched, only the files below them.
            Files.walkFileTree(targetDir, new SimpleFileVisitor<Path>() {
                @NotNull
                @Override
                public FileVisitResult visitFile(Path file, @Nullable BasicFileAttributes attrs) {
                    if (isTheSameFilename(file, fileName)) {
                        foundFiles.add(file);
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
        } else {
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(targetDir)) {
                for (Path file : stream) {
                    // Without nesting, only regular files directly in targetDir are compared, so a
                    // subdirectory with the wanted name is skipped.
                    if (Files.isRegularFile(file) && isTheSameFilename(file, fileName)) {
                        foundFiles.add(file);
                    }
                }
            }
        }

        return foundFiles;
    }

    /**
     * 根据多个文件名筛选文件
     *
     * @param targetDir 目标目录
     * @param fileNames 指定文件名列表
     * @param isNested  是否嵌套子目录
     * @return 与任一文件名相同的文件
     */
    public static List<Path> getFileByFileName(Path targetDir, List<String> fileNames, boolean isNested) throws IOException {
        List<Path> foundFiles = new ArrayList<>();
        // Each name runs a separate search, so results come grouped by name in list order, and a
        // name listed twice returns its files twice.
        for (String fileName : fileNames) {
            foundFiles.addAll(getFileByFileName(targetDir, fileName, isNested));
        }
        return foundFiles;
    }

    /**
     * 识别 .dbf 文件中文本的编码。同名 .cpg 文件写明 Java 支持的编码时用它；否则检测文件头之后的记录部分。
     *
     * @param dbfPath .dbf 文件路径
     * @return 编码名称，无法识别时为 UTF-8
     * @throws IOException 读取文件异常
     */
    public static String detectEncoding(Path dbfPath) throws IOException {
        // Looks for a .cpg file with the same base name next to the .dbf, e.g. roads.dbf →
        // roads.cpg.
        Path cpgPath = dbfPath.resolveSibling(getFileNameWithoutExtension(dbfPath) + ".cpg");
        if (Files.isRegularFile(cpgPath)) {
            // ISO-8859-1 maps every byte to a character, so any file content reads without error;
            // trimming keeps a trailing newline from making the name unsupported.
            String codePage = Files.readString(cpgPath, StandardCharsets.ISO_8859_1).trim();
            try {
                // A name Java knows under any alias is returned as written in the file, not in
                // canonical form.
                if (Charset.isSupported(codePage)) {
                    return codePage;
                }
            } catch (IllegalCharsetNameException ignored) {
                // 名称不合法时与未写明编码相同，改为检测
            }
        }
        // The whole file is read into memory, so a large .dbf costs its full size in heap.
        byte[] bytes = Files.readAllBytes(dbfPath);
        // 文件头长度记录在第 8、9 字节（小端序）
        int headerLength = bytes.length < 10 ? 0 : Math.min(bytes.length, (bytes[8] & 0xFF) | (bytes[9] & 0xFF) << 8);
        UniversalDetector detector = new UniversalDetector();
        // Only the record bytes after the header go to the detector, so the binary header and
        // field descriptors do not enter the guess; dataEnd must run before getDetectedCharset to
        // finish it.
        detector.handleData(bytes, headerLength, bytes.length - headerLength);
        detector.dataEnd();
        String encoding = detector.getDetectedCharset();
        // The detector returns null when it reaches no verdict, and UTF-8 is then assumed.
        return encoding != null ? encoding : StandardCharsets.UTF_8.name();
    }

    /**
     * 获取文件后缀
     *
     * @param path 文件路径
     * @return java.lang.String
     */
    public static String getFileExtension(Path path) {
        // Directories have no extension and return null, even when their name contains a dot.
        if (Files.isDirectory(path)) {
            return null;
        }
        String fileName = path.getFileName().toString();
        int dotIndex = fileName.lastIndexOf('.');
        // The result keeps the dot and starts at the last one: "a.tar.gz" gives ".gz", "readme"
        // and "name." give null, and ".bashrc" gives the whole name because its dot is at index 0.
        if (dotIndex == -1 || dotIndex >= fileName.length() - 1) {
            return null;
        } else {
            return fileName.substring(dotIndex);
        }
    }

    /**
     * 获取文件后缀
     *
     * @param fileName 文件名
     * @return java.lang.String
     */
    public static String getFileExtension(String fileName) {
        // Same rules as the Path version but on a bare name with no file-system check, so it works
        // for names of files that do not exist yet, such as an upload's original name.
        int dotIndex = fileName.lastIndexOf('.');
        if (dotIndex == -1 || dotIndex >= fileName.length() - 1) {
            return null;
        } else {
            return fileName.substring(dotIndex);
        }
    }

    /**
     * 获取无文件后缀的文件名
     *
     * @param path 文件路径
     * @return java.lang.String
     */
    public static String getFileNameWithoutExtension(Path path) {
        // Returns null for directories; otherwise everything before the last dot, so "a.b.shp"
        // gives "a.b", and a name without a dot is returned whole.
        if (Files.isDirectory(path)) {
            return null;
        }
        String fileName = path.getFileName().toString();
        int dotIndex = fileName.lastIndexOf('.');
        return dotIndex != -1 ? fileName.substring(0, dotIndex) : fileName;
    }

    /**
     * 解压zip文件到临时目录
     *
     * @param zipFilePath zip文件路径
     * @return 解压后的文件夹
     * @throws IOException 解压文件异常
     */
    public static Path extractZipFileToTemp(Path zipFilePath) throws IOException {
        // A name not ending in .zip, in any case, returns null without touching the disk.
        // Otherwise a new directory is created under the system temp location with the archive's
        // base name as its prefix, and the caller must remove it.
        if (validateFileType(zipFilePath, FileType.ZIP)) {
            String fileName = getFileNameWithoutExtension(zipFilePath);
            Path tempDir = Files.createTempDirectory(fileName);
            extractZipFile(zipFilePath, tempDir);
            return tempDir;
        }
        return null;
    }

    /**
     * 解压zip文件到指定目录
     *
     * @param zipFilePath zip文件路径
     * @param targetDir   解压到的目录
     * @throws IOException 解压文件异常
     */
    public static void extractZipFile(Path zipFilePath, Path targetDir) throws IOException {
        // A non-zip path returns without any error, so callers cannot tell it apart from an empty
        // archive.
        if (!validateFileType(zipFilePath, FileType.ZIP)) {
            return;
        }
        // The normalized absolute target is the root that every entry path must stay under.
        Path targetRoot = targetDir.toAbsolutePath().normalize();
        try (ZipInputStream zipInputStream = new ZipInputStream(Files.newInputStream(zipFilePath))) {
            ZipEntry zipEntry = zipInputStream.getNextEntry();
            while (zipEntry != null) {
                Path filePath = Paths.get(targetDir.toAbsolutePath().toString(), zipEntry.getName());
                // 防止条目名称通过 ".." 等方式写到目标目录之外
                if (!filePath.normalize().startsWith(targetRoot)) {
                    // One bad entry aborts the whole extraction with an IOException, and entries
                    // already written stay on disk.
                    throw new IOException("Zip entry is outside of the target dir: " + zipEntry.getName());
                }
                if (zipEntry.isDirectory()) {
                    Files.createDirectories(filePath);
                } else {
                    // Parent directories are created for each file because an archive need not
                    // list directory entries before the files inside them.
                    Files.createDirectories(filePath.getParent());
                    // Files.copy without options throws FileAlreadyExistsException when the file
                    // exists, so extracting twice into the same directory fails. It reads only the
                    // current entry's bytes from the zip stream.
                    Files.copy(zipInputStream, filePath);
                }
                // closeEntry skips any unread rest of the entry, so getNextEntry starts at the
                // next entry header.
                zipInputStream.closeEntry();
                zipEntry = zipInputStream.getNextEntry();
            }
        }
    }

    /***
     * 将上传的文件保存为临时文件
     *
     * @param multipartFile 上传的文件
     * @return 临时文件路径，文件为空、无文件名或无后缀时返回null
     * @throws IOException 文件相关异常
     */
    public static Path saveMultipartFileToTemp(MultipartFile multipartFile) throws IOException {
        // Empty uploads, uploads without an original name, and names without an extension all
        // return null, so callers must check before using the path.
        if (multipartFile.isEmpty()) {
            return null;
        }
        String originalFilename = multipartFile.getOriginalFilename();
        if (originalFilename == null) {
            return null;
        }
        String fileSuffix = FileUtil.getFileExtension(originalFilename);
        if (fileSuffix == null) {
            return null;
        }
        String newFileName = UUID.randomUUID().toString();
        // The random UUID prefix keeps temp names apart, and the original extension is kept as the
        // suffix so later checks such as validateFileType still recognise the file type.
        Path newFile = Files.createTempFile(newFileName, fileSuffix);
        try {
            multipartFile.transferTo(newFile);
            return newFile;
        } catch (IOException ioException) {
            // On a failed transfer the partly written temp file is removed before the
            // RuntimeException is thrown, so no orphan file is left behind.
            Files.deleteIfExists(newFile);
            throw new RuntimeException("内存中创建ZIP文件出错");
        }
    }

    /**
     * 校验文件类型
     *
     * @param fileName       文件名
     * @param targetFileType 目标文件类型
     * @return boolean
     */
    public static boolean validateFileType(String fileName, FileType targetFileType) {
        // A name without an extension gives null, and equalsIgnoreCase(null) is false, so it never
        // matches; case is ignored, so "DATA.ZIP" matches ZIP.
        String fileExtension = getFileExtension(fileName);
        return targetFileType.getValue().equalsIgnoreCase(fileExtension);
    }

    /**
     * 校验文件类型
     *
     * @param path           文件路径
     * @param targetFileType 目标文件类型
     * @return boolean
     */
    public static boolean validateFileType(Path path, FileType targetFileType) {
        // Same comparison on a path, so a directory, whose extension is null, never matches any
        // type.
        String fileExtension = getFileExtension(path);
        return targetFileType.getValue().equalsIgnoreCase(fileExtension);
    }

    /**
     * 删除文件或者文件夹
     *
     * @param path 目标路径，为 null 时不做处理
     * @throws UncheckedIOException 删除失败时抛出
     */
    public static void delete(Path path) {
        // Null is a no-op, so the results of saveMultipartFileToTemp or extractZipFileToTemp can
        // be passed without a null check.
        if (path == null) {
            return;
        }
        try {
            deleteFileOrDirectory(path);
        } catch (IOException ioException) {
            // Checked failures are rethrown unchecked, with the original IOException as the cause.
            throw new UncheckedIOException(ioException);
        }
    }

    private static void deleteFileOrDirectory(Path path) throws IOException {
        if (Files.isDirectory(path)) {
            // walkFileTree visits a directory's contents before postVisitDirectory, so every file
            // is deleted first and each directory is empty when its own delete runs, innermost
            // first.
            Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
                @NotNull
                @Override
                public FileVisitResult visitFile(Path file, @Nullable BasicFileAttributes attrs) throws IOException {
                    Files.delete(file);
                    return FileVisitResult.CONTINUE;
                }

                @NotNull
                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                    Files.delete(dir);
                    return FileVisitResult.CONTINUE;
                }

                @NotNull
                @Override
                public FileVisitResult visitFileFailed(Path file, @NotNull IOException exc) throws IOException {
                    // Rethrowing stops the walk at the first entry that cannot be read, and
                    // everything not yet deleted stays in place.
                    throw exc;
                }
            });
        } else {
            // A path that no longer exists is skipped, so deleting the same path twice is harmless.
            Files.deleteIfExists(path);
        }
    }

    /**
     * 根据文件模糊匹配文件名筛选文件
     *
     * @param targetDir 目标目录
     * @param fileName  文件名（模糊）
     * @param isNested  是否嵌套子目录
     * @return 符合文件名的文件集合
     * @throws IOException 可能抛出的异常
     */
    public static List<Path> getFileByFuzzyMatchingFilename(Path targetDir, String fileName, boolean isNested) throws IOException {
        List<Path> foundFiles = new ArrayList<>();
        // As with exact-name search, a missing or non-directory target gives an empty list.
        if (!Files.isDirectory(targetDir)) {
            return foundFiles;
        }
        if (isNested) {
            Files.walkFileTree(targetDir, new SimpleFileVisitor<Path>() {
                @NotNull
                @Override
                public FileVisitResult visitFile(Path file, @Nullable BasicFileAttributes attrs) {
                    // The fuzzy test is a case-sensitive substring check, so "road" matches
                    // "roads.shp" and "main_road.dbf" but not "Road.shp".
                    if (isFilenameFuzzySame(file, fileName)) {
                        foundFiles.add(file);
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
        } else {
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(targetDir)) {
                for (Path file : stream) {
                    if (Files.isRegularFile(file) && isFilenameFuzzySame(file, fileName)) {
                        foundFiles.add(file);
                    }
                }
            }
        }

        return foundFiles;
    }

    /**
     * 判断文件文件名是否一致
     *
     * @param path       文件路径
     * @param targetName 比较文件名
     * @return boolean
     */
    private static boolean isTheSameFilename(@NotNull Path path, @NotNull String targetName) {
        // Compares only the last path element, exactly and case-sensitively, extension included.
        return Objects.equals(path.getFileName().toString(), targetName);
    }

    /**
     * 判断文件文件名是否模糊相同（相似）
     *
     * @param path       文件路径
     * @param targetName 比较文件名
     * @return boolean
     */
    private static boolean isFilenameFuzzySame(@NotNull Path path, @NotNull String targetName) {
        return path.getFileName().toString().contains(targetName);
    }
}
