/*
 * Packs a file or a directory tree into a zip archive and unpacks archives to disk with
 * java.util.zip, with helpers that list entries or open a single entry as a stream. Three
 * extraction paths exist: UnZipFolder and the decompress chain read through ZipInputStream, while
 * upZipFile uses ZipFile. Every method that writes entries to disk joins each entry name to the
 * target directory and skips any entry that isInsideDir rejects. Failure is shown either by a
 * thrown exception or, in upZipFile and the decompress overloads, by a false result.
 */
package jxd.eim.utils;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * 文件压缩/解压工具类
 */
public class ZipUtil {

    public static final String EXT = ".zip";
    private static final String BASE_DIR = "";
    private static final String PATH = File.separator;
    /**
     * Chunk size for each read in decompressFile and upper limit for each read in upZipFile.
     */
    private static final int BUFFER = 1024;

    /**
     * 列出ZIP文件中的条目
     *
     * @param zipPath        ZIP文件路径
     * @param includeFolders 是否包含文件夹
     * @param includeFiles   是否包含文件
     * @return 条目对应的文件列表
     * @throws Exception
     */
    public static List<File> GetFileList(String zipPath, boolean includeFolders, boolean includeFiles)
            throws Exception {
        // Entries are read in order with ZipInputStream, and each File is built from the raw entry
        // name alone, so it is a relative path that is not tied to any folder on disk.
        List<File> entryList = new ArrayList<>();
        ZipInputStream inZip = new ZipInputStream(new FileInputStream(zipPath));
        ZipEntry zipEntry;
        String entryName;

        while ((zipEntry = inZip.getNextEntry()) != null) {
            entryName = zipEntry.getName();

            if (zipEntry.isDirectory()) {
                // 去掉文件夹名末尾的分隔符
                entryName = entryName.substring(0, entryName.length() - 1);
                // A directory entry such as "docs/img/" becomes File("docs/img") once the trailing
                // slash is cut.
                File folder = new File(entryName);
                if (includeFolders) {
                    entryList.add(folder);
                }
            } else {
                File file = new File(entryName);
                if (includeFiles) {
                    entryList.add(file);
                }
            }
        }
        inZip.close();
        return entryList;
    }

    /**
     * 压缩文件和文件夹
     *
     * @param srcFileString 要压缩的文件或文件夹
     * @param zipFileString 压缩完成的zip路径
     * @throws Exception
     */
    public static void ZipFolder(String srcFileString, String zipFileString)
            throws Exception {

        // 创建Zip包
        ZipOutputStream outZip = new ZipOutputStream(new FileOutputStream(
                zipFileString));

        // 打开要输出的文件
        File file = new File(srcFileString);
        // Entry names are taken relative to the source's parent, so the source's own name becomes
        // the top-level entry: zipping /sdcard/a that holds b.txt gives the entry a/b.txt, joined
        // with File.separator.
        ZipFiles(file.getParent() + File.separator, file.getName(), outZip);

        // 完成后关闭
        outZip.finish();
        outZip.close();
    }

    /**
     * 压缩文件
     *
     * @throws Exception
     */
    private static void ZipFiles(String folderString, String fileString,
                                 ZipOutputStream zipOutputSteam) throws Exception {
        if (zipOutputSteam == null)
            return;
        // folderString stays the same through the recursion while fileString grows by one level
        // per call, so folderString + fileString is the file on disk and fileString alone is its
        // entry name.
        File file = new File(folderString + fileString);
        if (file.isFile()) {
            ZipEntry zipEntry = new ZipEntry(fileString);
            FileInputStream inputStream = new FileInputStream(file);
            zipOutputSteam.putNextEntry(zipEntry);
            int len;
            byte[] buffer = new byte[4096];
            while ((len = inputStream.read(buffer)) != -1) {
                zipOutputSteam.write(buffer, 0, len);
            }
            inputStream.close();
            zipOutputSteam.closeEntry();
        } else {
            // 文件夹
            String fileList[] = file.list();
            // 空文件夹也写入一个条目
            if (fileList.length <= 0) {
                // The trailing separator makes this entry read back as a directory, so an empty
                // folder still appears in the archive.
                ZipEntry zipEntry = new ZipEntry(fileString + File.separator);
                zipOutputSteam.putNextEntry(zipEntry);
                zipOutputSteam.closeEntry();
            }
            // 子文件递归压缩
            for (int i = 0; i < fileList.length; i++) {
                ZipFiles(folderString, fileString + File.separator
                        + fileList[i], zipOutputSteam);
            }
        }
    }

    /**
     * 解压缩ZIP文件，将ZIP文件里的内容解压到targetDIR目录下
     *
     * @param zipName 待解压缩的ZIP文件名
     * @param targetDIR 目标目录
     */
    public static void UnZipFolder(String zipName, String targetDIR)
            throws Exception {
        ZipInputStream inZip = new ZipInputStream(new FileInputStream(zipName));
        ZipEntry zipEntry;
        String szName = "";
        File targetRoot = new File(targetDIR);

        // Directory entries end with a slash, and cutting the last character turns "d/" into "d"
        // before it is joined to targetDIR.
        while ((zipEntry = inZip.getNextEntry()) != null) {
            szName = zipEntry.getName();

            if (zipEntry.isDirectory()) {
                // 获取部件的文件夹名
                szName = szName.substring(0, szName.length() - 1);
                File folder = new File(targetDIR + File.separator + szName);
                // An entry that resolves outside targetDIR is skipped rather than ending the whole
                // extraction.
                if (!isInsideDir(targetRoot, folder)) {
                    continue;
                }
                folder.mkdirs();
            } else {
                File file = new File(targetDIR + File.separator + szName);
                if (!isInsideDir(targetRoot, file)) {
                    continue;
                }
                // Parent folders are created here, so a file entry works even when its folder
                // entry comes later or is absent.
                file.getParentFile().mkdirs();
                file.createNewFile();
                // 获取文件的输出流
                FileOutputStream out = new FileOutputStream(file);
                int len;
                byte[] buffer = new byte[1024];
                // 读取（字节）字节到缓冲区
                while ((len = inZip.read(buffer)) != -1) {
                    // 从缓冲区（0）位置写入（字节）字节
                    out.write(buffer, 0, len);
                    out.flush();
                }
                out.close();
            }
        }
        inZip.close();
    }

    /**
     * 读取ZIP文件中指定文件的输入流
     *
     * @param zipName 待解压缩的ZIP文件名
     * @param filename 待解压缩的ZIP文件的其中一个文件
     * @return 该文件的输入流
     */
    // 解压zip文件，通过InputStream读取文件
    public static InputStream UpZip(String zipName, String filename)
            throws Exception {
        // The ZipFile opened here backs the returned stream and stays open so the caller can read
        // from it; filename must match the stored entry name exactly, including any folder prefix.
        ZipFile zipFile = new ZipFile(zipName);
        ZipEntry zipEntry = zipFile.getEntry(filename);
        return zipFile.getInputStream(zipEntry);
    }

    /**
     * 解压缩
     *
     * @throws Exception
     */
    public static boolean decompress(File file, File dstpath) throws Exception {
        boolean isSucess = true;
        FileInputStream fis = new FileInputStream(file);
        CheckedInputStream cis = new CheckedInputStream(fis, new CRC32());
        ZipInputStream zis = new ZipInputStream(cis);
        // The private loop writes all entries, and its boolean result is returned once the stream
        // chain has been closed.
        isSucess = decompress(dstpath, zis);
        zis.close();
        return isSucess;
    }

    public static boolean decompress(String srcpath, String dstpath) throws Exception {
        return decompress(new File(srcpath), dstpath);
    }

    public static boolean decompress(String file) throws Exception {
        return decompress(new File(file));
    }

    public static boolean decompress(File src) throws Exception {
        // With no destination given, the archive is unpacked into the folder that contains it, so
        // /sdcard/x.zip unpacks into /sdcard.
        String root = src.getParent();
        return decompress(src, root);
    }

    public static boolean decompress(File src, String dstpath) {
        try {
            // Only this overload turns any exception, including a missing source file, into false;
            // decompress(String, String) and the one-argument overloads all go through it.
            return ZipUtil.decompress(src, new File(dstpath));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns true only after every entry has been visited; an exception partway through returns
     * false and leaves the files already written in place.
     */
    private static boolean decompress(File root, ZipInputStream zis) {
        try {
            ZipEntry name = null;
            while ((name = zis.getNextEntry()) != null) {
                String path = root.getPath() + File.separator + name.getName();
                Log.e("zip", path);
                File file = new File(path);
                if (!isInsideDir(root, file)) {
                    zis.closeEntry();
                    continue;
                }
                // Parent folders are made before anything is written, so a file entry works even
                // when no directory entry comes before it.
                fileProber(file);
                if (name.isDirectory()) {
                    file.mkdirs();
                } else {
                    decompressFile(file, zis);
                }
                zis.closeEntry();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static void decompressFile(File file, ZipInputStream zis) throws Exception {
        BufferedOutputStream dest = new BufferedOutputStream(new FileOutputStream(file));
        byte data[] = new byte[BUFFER];
        int count;
        // read returns -1 at the end of the current entry, not of the archive, so only this
        // entry's bytes are copied.
        while ((count = zis.read(data, 0, BUFFER)) != -1) {
            dest.write(data, 0, count);
        }
        dest.close();
    }

    /**
     * Recurses upward until it reaches an existing ancestor, then creates the missing folders from
     * the top down as the calls return; for /a/b/c/file with only /a present it makes /a/b and
     * then /a/b/c.
     */
    private static void fileProber(File dstPath) {
        File parent = dstPath.getParentFile();
        if (!parent.exists()) {
            fileProber(parent);
            parent.mkdir();
        }
    }

    // 防止条目名中的 "../" 把文件写到目标目录之外
    private static boolean isInsideDir(File dir, File target) {
        try {
            // getCanonicalPath resolves .. segments, so /data/out/../x becomes /data/x and fails;
            // the added separator also rejects sibling prefixes such as /data/outside and the
            // folder /data/out itself.
            String dirPath = dir.getCanonicalPath() + File.separator;
            return target.getCanonicalPath().startsWith(dirPath);
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside, so its entry is skipped.
            return false;
        }
    }


    /**
     * 给定根目录，返回一个相对路径所对应的实际文件名.
     *
     * @param baseDir     指定根目录
     * @param absFileName 相对路径名，来自于ZipEntry中的name
     * @return java.io.File 实际的文件
     */
    public static File getRealFileName(String baseDir, String absFileName) {
        File ret = null;
        // Backslashes are changed to slashes so Windows-style names split into folders too: base
        // /out and name a\b/c.txt give /out/a/b/c.txt, and /out/a/b is created if it is missing.
        absFileName = absFileName.replace("\\", "/");
        String[] dirs = absFileName.split("/");
        File parentPath = new File(baseDir);
        if (dirs.length > 1) {
            for (int i = 0; i < dirs.length - 1; i++) {
                String dir = dirs[i];
                parentPath = new File(parentPath, dir);
            }
            if (!parentPath.exists())
                parentPath.mkdirs();
            ret = new File(parentPath, dirs[dirs.length - 1]);
        } else {
            // A name with a single segment has no folders to create and resolves directly under
            // baseDir.
            ret = new File(parentPath, absFileName);
        }
        return ret;
    }

    /**
     * 解压zip格式的压缩文件到指定位置
     *
     * @param zipFileString 压缩包名字 如:a.zip
     * @param outPathString 指定解压目录
     */
    public static boolean upZipFile(String zipFileString, String outPathString) {
        java.util.zip.ZipFile zipFile = null;
        try {
            zipFile = new java.util.zip.ZipFile(zipFileString);
        } catch (IOException e1) {
            e1.printStackTrace();
            return false;
        }
        Enumeration<?> enumeration = zipFile.entries();
        java.util.zip.ZipEntry zipEntry = null;
        byte[] buffer = new byte[1024 * 1024];
        int length = 0;
        File outRoot = new File(outPathString);
        while (enumeration.hasMoreElements()) {
            zipEntry = (java.util.zip.ZipEntry) enumeration.nextElement();
            // The check uses the entry name with backslashes changed to slashes, the same way
            // getRealFileName resolves file entries.
            if (!isInsideDir(outRoot, new File(outRoot, zipEntry.getName().replace("\\", "/")))) {
                continue;
            }
            if (zipEntry.isDirectory()) {
                // 如果指定文件的目录不存在,则创建之.
                String dirstr = outPathString + zipEntry.getName();
                Log.e("zip", dirstr);
                dirstr.trim();
                // dirstr is plain concatenation, so outPathString needs a trailing separator for
                // the folder to land inside it: /out/ plus d/ gives /out/d/. mkdir creates only
                // the last level.
                File f = new File(dirstr);
                f.mkdir();
                continue;
            }
            OutputStream os = null;
            InputStream is = null;
            // getRealFileName creates the entry's parent folders, so file entries do not depend on
            // a directory entry coming first.
            File file = getRealFileName(outPathString, zipEntry.getName());
            try {
                os = new BufferedOutputStream(new FileOutputStream(file));
            } catch (FileNotFoundException e) {
                // Any stream failure returns false at once, and the remaining entries are not
                // extracted.
                return false;
            }
            try {
                is = new BufferedInputStream(zipFile.getInputStream(zipEntry));
            } catch (IOException e) {
                return false;
            }
            try {
                while ((length = is.read(buffer, 0, BUFFER)) != -1) {
                    os.write(buffer, 0, length);
                }
            } catch (IOException e) {
                return false;
            }
            try {
                is.close();
                os.close();
            } catch (IOException e) {
                return false;
            }
        }
        try {
            zipFile.close();
        } catch (IOException e) {
            return false;
        }
        // true means every entry was either copied or skipped by the containment check.
        return true;
    }


}
