/*
 * Small console test harness for archive handling on local files. test7z, testZip, testTAR and
 * main each read one archive format (7z, ZIP, tar with optional gzip or bzip2 compression, RAR),
 * testCreateZip builds a ZIP, and testMap times a file-backed memory pool. The ZIP, tar and RAR
 * readers write entries under a relative testdata directory and share isInsideDirectory to skip or
 * reject any entry whose name would resolve outside it. testZip also uses closeFileHandlers to
 * release the streams it opens for each entry. main runs only the RAR path, so the other tests
 * must be called directly.
 */
package de.brirovio.unrar;

import com.ice.tar.TarArchive;
import com.ice.tar.TarEntry;

import de.brirovio.unrar.exception.RarException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.ZipInputStream;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.progress.ProgressMonitor;
import net.lingala.zip4j.util.Zip4jConstants;

import org.zaltefen.arh.FiledMemoryPool;
import org.zaltefen.arh.UrchUtils;
import org.zaltefen.arh.sevenzip.ArchiveExtractCallback;
import org.zaltefen.arh.sevenzip.MyRandomAccessFile;
import org.zaltefen.arh.sevenzip.archive.IInArchive;
import org.zaltefen.arh.sevenzip.archive.sevenzip.Handler;
import org.apache.tools.bzip2.CBZip2InputStream;

public class MVTest {

    /**
     * Size of the copy buffer testZip uses for each entry, so an entry is streamed in chunks of at
     * most 4096 bytes rather than read whole.
     */
    private static final int BUFF_SIZE = 4096;

    public MVTest() {
    }

    /**
     * Opens a 7z file, selects every entry by index and extracts them all in one call through an
     * ArchiveExtractCallback. A non-zero code from Open or Extract is reported as an error, and
     * the callback's NumErrors count separates a clean run from a partial one.
     */
    public static void test7z(String fileName7z) {
        MyRandomAccessFile istream;
        try {
            istream = new MyRandomAccessFile(fileName7z,"r"); 

            IInArchive archive = new Handler();


            int ret = archive.Open(istream);
            // Open signals failure with a non-zero code, so the stream is closed here, since
            // nothing will extract from it.
            if (ret != 0) {
                System.out.println("ERROR !");
                istream.close();
            } else {

                ArchiveExtractCallback extractCallbackSpec = new ArchiveExtractCallback();
                extractCallbackSpec.Init(archive);
                extractCallbackSpec.PasswordIsDefined = false;
                // The index array is sized to the entry count and filled with 0..size-1, so
                // indicesCount ends equal to archive.size(). An archive with three entries gives
                // {0, 1, 2} and a count of 3.
                int indices[] = new int[archive.size()];
                int indicesCount = 0;

                try {
                    for (int i = 0; i < archive.size(); i++) {
                        indices[indicesCount++] = i;
                    }

                    int res = archive.Extract(indices, indicesCount, 0, extractCallbackSpec);
                    if (res == 0) {
                        // Extract returning 0 does not mean every entry succeeded; errors on
                        // single entries are only counted in the callback.
                        if (extractCallbackSpec.NumErrors == 0) {
                            System.out.println("Ok Done");
                        } else {
                            System.out.println(" " + extractCallbackSpec.NumErrors + " errors");
                        }
                    } else {
                        System.out.println("ERROR !!");
                    }
                } catch (IOException ex) {
                    System.out.println("IO error : " + ex.getLocalizedMessage());
                }
            }

        } catch (IOException ex) {
            Logger.getLogger(MVTest.class.getName()).log(Level.SEVERE, null, ex);
        } catch (Exception ex) {
            System.out.println("Other error : " + ex.getLocalizedMessage());
        }


    }

    /**
     * Builds a DEFLATE-compressed ZIP from a fixed list of files and directories, printing each
     * progress percentage reported by zip4j's progress monitor.
     */
    public static void testCreateZip(String outFileName) {
        try {
            // Initiate Zip Parameters which define various properties such
            // as compression method, etc.
            ZipFile zipFile = new ZipFile(outFileName);
            // Entry names are stored as UTF-8, so the non-ASCII name in the file list keeps its
            // characters in the archive.
            zipFile.setFileNameCharset("UTF8");
            ZipParameters zipParams = new ZipParameters();
            zipParams.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
            zipParams.setCompressionLevel(7);
            ArrayList<File> files = new ArrayList<File>();
            files.add(new File("c:/testdir"));
            files.add(new File("c:/test45.tar"));
            files.add(new File("c:/testdir/DW_\u0420\u0451\u0421\u201a\u0420\u0455\u0420\u0456"));
            zipFile.getProgressMonitor().setChangePercentListener(
                    new ProgressMonitor.ChangePercentListener() {

                        @Override
                        public void setPercent(long percent) {
                            System.out.println("Current percent " + percent);
                        }
                    });
            // With split set to false and a split length of -1, zip4j writes one archive, not a
            // set of split volumes.
            zipFile.createZipFile(files, zipParams, false, -1);
        } catch (ZipException ex) {
            Logger.getLogger(MVTest.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    /**
     * Extracts every entry of a ZIP into testdata, setting a password first only if zip4j reports
     * the archive as encrypted. Each entry opens its own input and output stream, closed after its
     * copy, and the finally block closes whatever is still open if an exception breaks the loop.
     */
    public static void testZip(String fileNameZip) {

        ZipInputStream is = null;
        OutputStream os = null;
        try {

            ZipFile zipFile = new ZipFile(fileNameZip);
            String destinationPath = "testdata" + File.separatorChar;
            if (zipFile.isEncrypted()) {
                zipFile.setPassword("debug"); //password
            }

            List fileHeaderList = zipFile.getFileHeaders();
            for (int i = 0; i < fileHeaderList.size(); i++) {
                FileHeader fileHeader = (FileHeader) fileHeaderList.get(i);
                if (fileHeader != null) {
                    String outFilePath = destinationPath + System.getProperty("file.separator") + fileHeader.getFileName();
                    File outFile = new File(outFilePath);
                    // The check runs on the joined path before anything is created, so a name such
                    // as ../x is reported and skipped rather than written beside testdata.
                    if (!isInsideDirectory(new File(destinationPath), outFile)) {
                        System.err.println("Skipping entry outside destination: " + fileHeader.getFileName());
                        continue;
                    }
                    if (fileHeader.isDirectory()) {
                        //make sure to create the directory is not already created as another file within the folder may already be extracted
                        outFile.mkdirs();
                        continue;
                    } else {
                        //create parent directories if does not exist
                        File parentDir = outFile.getParentFile();
                        if (!parentDir.exists()) {
                            parentDir.mkdirs();
                        }
                    }

                    is = zipFile.getInputStream(fileHeader);
                    os = new FileOutputStream(outFile);
                    byte[] buff = new byte[BUFF_SIZE];
                    int readLen = -1;
                    while ((readLen = is.read(buff)) != -1) {

                        os.write(buff, 0, readLen);


                    }
                    // closeFileHandlers returns true, so both references are cleared here and the
                    // finally block's later call finds nulls and closes nothing twice.
                    if (closeFileHandlers(is, os)) {
                        is = null;
                        os = null;
                    }

                    System.out.println("Done extracting: " + fileHeader.getFileName());
                } else {
                    System.err.println("fileheader is null. Shouldn't be here");
                }
            }

        } catch (ZipException ex) {
            ex.printStackTrace();
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                closeFileHandlers(is, os);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

    }

    /**
     * Reads a tar archive, picking gzip, bzip2 or no decompression from the file name's extension,
     * in two passes. The first pass prints the size the archive reports and closes it. The second
     * pass walks the entries, prints each name under every charset and extracts the entries that
     * stay inside testdata.
     */
    public static void testTAR(String fileNameTAR) {
        String destinationPath = "testdata" + File.separatorChar;
        File foutDir = new File(destinationPath);
        foutDir.mkdirs();
        try {
            InputStream in;
            InputStream fin = new FileInputStream(fileNameTAR);
            if (fileNameTAR.endsWith(".gz") || fileNameTAR.endsWith(".tgz") || fileNameTAR.endsWith(".gzip")) {
                in = new GZIPInputStream(fin);
            } else if (fileNameTAR.endsWith(".bz2") || fileNameTAR.endsWith(".bzip2") || fileNameTAR.endsWith(".tbz2") || fileNameTAR.endsWith(".tb2") || fileNameTAR.endsWith(".tbz")) {
                fin.skip(2); // Ant's CBZip2InputStream expects the "BZ" magic already read
                in = new CBZip2InputStream(fin);
            } else {
                in = fin;
            }

            // This first archive consumes and closes its stream, so the entries are read again
            // below from a freshly opened file.
            TarArchive archive = new TarArchive(in);
            System.out.println("All files:"+archive.getSizeContents());
            archive.closeArchive();
            in.close();


            // The same extension tests as the first pass choose the decompressor again, so both
            // passes read the data the same way.
            if (fileNameTAR.endsWith(".gz") || fileNameTAR.endsWith(".tgz") || fileNameTAR.endsWith(".gzip")) {
                in = new GZIPInputStream(new FileInputStream(fileNameTAR));
            } else if (fileNameTAR.endsWith(".bz2") || fileNameTAR.endsWith(".bzip2") || fileNameTAR.endsWith(".tbz2") || fileNameTAR.endsWith(".tb2") || fileNameTAR.endsWith(".tbz")) {
                in = new FileInputStream(fileNameTAR);
                in.skip(2);
                in = new CBZip2InputStream(in);
            } else {
                in = new FileInputStream(fileNameTAR);
            }
            archive = new TarArchive(in);

            
            for (;;) {
                // getNextEntry returns null once the end-of-archive record is reached, which is
                // the only way out of this loop other than an exception.
                TarEntry entry = archive.getTarIn().getNextEntry();
                if (entry == null) {
                    System.err.println("READ EOF RECORD");
                    break;
                }

                // The name is encoded with every charset the JVM offers and each result is decoded
                // as UTF-8, giving one printed line per charset to compare how the name reads. A
                // charset that cannot encode throws UnsupportedOperationException, and its name
                // goes to stderr in place of a decoded line.
                ArrayList<String> list = new ArrayList<String>(Charset.availableCharsets().keySet());

                for (int i = 0; i < list.size(); i++) {
                    try {
                        String na = new String(entry.getName().getBytes(list.get(i)), "utf-8");
                        System.out.println(na);
                    } catch (java.lang.UnsupportedOperationException e) {
                        System.err.println(list.get(i));
                    }
                }

                System.out.println("File +" + entry.getName() + " in process...");

                // Entries land under foutDir, which was created before the try; one whose name
                // leads outside it is skipped, as in testZip.
                if (!isInsideDirectory(foutDir, new File(foutDir, entry.getName()))) {
                    System.err.println("Skipping entry outside destination: " + entry.getName());
                    continue;
                }
                archive.extractEntry(foutDir, entry, (byte) 0);


            }
            archive.closeArchive();

        } catch (IOException ex) {
            Logger.getLogger(MVTest.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved before the check.
     * The separator is appended to the base so a sibling such as /work/testdata2 does not pass as
     * inside /work/testdata, while the base directory itself still counts as inside.
     */
    private static boolean isInsideDirectory(File baseDir, File target) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.equals(basePath) || targetPath.startsWith(prefix);
    }

    /**
     * Flushes and closes the output before the input, skipping null arguments, and returns true
     * every time it does not throw.
     */
    private static boolean closeFileHandlers(ZipInputStream is, OutputStream os) throws IOException {
        if (os != null) {
            os.flush();
            os.close();
        }
        if (is != null) {
            is.close();
        }
        return true;
    }

    /**
     * Fills a FiledMemoryPool of 0x7FFFFFF (134217727) bytes, each byte set to (byte) i, then
     * reads them back in reverse. The two sums printed should match if the pool returned what was
     * stored, and elapsed milliseconds are printed after writing and after reading.
     */
    public static void testMap() {
        int length = 0x7FFFFFF;
        long tmp = 0, tmp2 = 0;
        // The pool path is set as a system property before createPool, so the pool is created at
        // that location.
        System.setProperty(FiledMemoryPool.PROP_POOL_PATH, "tset\\testpoolmem.tmp");
        FiledMemoryPool pool;
        try {
            // The stream is only opened and closed. If "sds" is missing, the
            // FileNotFoundException skips the whole test.
            new FileInputStream("sds").close();
            java.util.Date today = new java.util.Date();
            long time = today.getTime();
            System.out.println("time=" + time);
            pool = FiledMemoryPool.createPool(length);

            for (int i = 0; i < length; i++) {
                pool.put(i, (byte) i);
                // The sum uses the same (byte) cast as the stored value, so i = 200 adds -56 to
                // both tmp2 and, after reading back, tmp.
                tmp2 += (byte) i;
            }
            System.out.println("Finished writing");
            java.util.Date today2 = new java.util.Date();
            System.out.println("time=" + (today2.getTime() - time));


            for (int i = length - 1; i >= 0; i--) {
                tmp += pool.get(i);
            }

            pool.close();

            System.out.println("tmp=" + tmp + " tmp2=" + tmp2);

            java.util.Date today3 = new java.util.Date();
            System.out.println("time=" + (today3.getTime() - time));
        } catch (FileNotFoundException ex) {
            Logger.getLogger(MVTest.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(MVTest.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Opens a fixed RAR file with a password and extracts each entry under testdata. The work runs
     * only when UrchUtils.getArchiveType returns 1 for that file, and a failure on one entry is
     * printed while the loop goes on to the next header.
     */
    public static void main(String[] args) {

        String filenameZip = "c:\\Debug2.rar";
        

        if(UrchUtils.getArchiveType(filenameZip)== 1) {
            File f = new File(filenameZip);
            // archive stays null if the constructor throws, and the null check below then skips
            // extraction entirely.
            Archive archive =null;
        try {
            archive = new Archive(f,"12345".toCharArray());
            System.out.println("headers="+archive.getHeadersCount());
        } catch (RarException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (archive != null) {
            // nextFileHeader is called again at the end of each pass, whatever happened to the
            // entry, and a null result ends the walk.
            de.brirovio.unrar.rarfile.FileHeader fh = archive.nextFileHeader();
            while (fh != null) {
                
                try {
                   
                    // The name is trimmed before it is joined to testdata, so leading or trailing
                    // blanks stored in the header do not appear in the output path.
                    String name = fh.getFileNameString().trim();
                    
                    
                    File out = new File("testdata/" + name);
                    if (!isInsideDirectory(new File("testdata"), out)) {
                        // The exception is caught by the IOException handler below, so an escaping
                        // entry is printed and the loop moves on to the next header.
                        throw new IOException("Entry outside destination: " + name);
                    }
                    System.out.println(out.getAbsolutePath());
                    // A directory entry that already exists falls into the else branch, which only
                    // creates its parent if missing.
                    if (fh.isDirectory() && !out.exists()) {
                        out.mkdirs();
                    } else {
                        File parent = out.getParentFile();
                        if (!parent.exists()) {
                            parent.mkdirs();
                        }
                    }
                    
                    // A file is written only for a file entry.
                    if (! (fh.isDirectory())) {
                        FileOutputStream os = new FileOutputStream(out);
                        fh.isEncrypted();
                        
                        // The output stream is closed in finally, so a RarException or IOException
                        // thrown during extraction still releases the file before the handlers
                        // print it.
                        try {
                            archive.extractFile(fh,os);
                        } finally {
                            os.close();
                        }
                    }
                    
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (RarException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                fh = archive.nextFileHeader();
            }
            // The archive is closed once all headers are done; an error while closing is only
            // printed.
            try {
                archive.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            
        }
        }
    }
}
