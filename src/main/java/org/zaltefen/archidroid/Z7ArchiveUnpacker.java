/*
 * Extracts a 7z archive by acting as the extract callback of a Handler. unpack opens the file,
 * calls Init, sets the progress maximum and calls Extract. For each entry the handler then calls
 * GetStream to get an output stream, PrepareOperation to announce the mode, and SetOperationResult
 * once the data is written. Those three share _filePath, _outFileStream and _extractMode for the
 * current entry, so they rely on being called in that order. getListContent reads only the entry
 * table and returns it as prefixed strings.
 */
package org.zaltefen.archidroid;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import org.zaltefen.arh.UrchUtils;
import org.zaltefen.arh.sevenzip.MyRandomAccessFile;
import org.zaltefen.arh.sevenzip.archive.IArchiveExtractCallback;
import org.zaltefen.arh.sevenzip.archive.IInArchive;
import org.zaltefen.arh.sevenzip.archive.SevenZipEntry;
import org.zaltefen.arh.sevenzip.archive.sevenzip.Handler;

public class Z7ArchiveUnpacker extends ArchiveUnpacker implements IArchiveExtractCallback{
	
	 private final static int BUFF_SIZE = 4096;
	 /**
	  * Count of entries that failed, reset by Init and incremented in SetOperationResult.
	  */
	 public long NumErrors;
	 String Password;
	 public boolean PasswordIsDefined;
	 //Обработчик архивов
	 IInArchive _archiveHandler;
	 String _diskFilePath;
	 /**
	  * Stream of the current entry, set in GetStream and closed in SetOperationResult; null for
	  * folders, tests and skipped entries.
	  */
	 java.io.OutputStream _outFileStream;
	 /**<tt>_extractMode</tt> действительно ли мы извлекаем файл.*/
	 boolean _extractMode;	  
	 boolean isDirectory;
	 /**
	  * Destination path of the current entry, or null when GetStream gives the entry no path;
	  * PrepareOperation reads it.
	  */
	 String _filePath;
	  
	 
	 public Z7ArchiveUnpacker(	Context context,
			 					mainActivity.DoTask task,
			 					String inFile,
			 					String outPath){
		 super(context, task, inFile, outPath, false, null);		 
	 }
	 
	@Override
	public void unpack() throws PasswordException, Exception {
		try {
	           MyRandomAccessFile randomAccessFile = new MyRandomAccessFile(inFile, "r");
	           IInArchive archive = new Handler();
	           // Any return value other than 0 is treated as a failure to open the archive.
	           int ret = archive.Open(randomAccessFile);
	           
	           // Returns right after pushing completion, so the pushExtractCompleted at the end of
	           // unpack is not pushed a second time.
	           if(ret != 0) {
	              System.out.println("ERROR !");
	              randomAccessFile.close();
	              //Остановка процесса извлечения
				  pushErrorComplited();	              
	              pushExtractCompleted();
	              return;        
	           }
	           //Инициализация                      
	           Init(archive); 
	           PasswordIsDefined = false;
	           // The progress maximum is the number of selected items when a selection is set, and
	           // otherwise the number of entries in the archive.
	           if(isSetSelectList)	this.pushMaxNumberFiles(this.listSelect.size());
	           else	this.pushMaxNumberFiles(archive.size());
	           
	           // SetOperationResult throws an IOException for a failed entry, so extraction stops
	           // at the first bad entry and lands here; control then falls through to
	           // pushExtractCompleted.
	           try{
		           //Начинаем извлечение
		           ret = archive.Extract(null, -1, 0, this);
		           
		           // The return code and NumErrors are only printed; errors reach the user through
		           // the push calls.
		           if(ret == 0) {
		                  if(NumErrors == 0)
		                     System.out.println("Ok Done");
		                  else System.out.println(" " + NumErrors + " errors");        
		               } else System.out.println("ERROR !!");
	           }catch(IOException ex){
	        	   //Остановка процесса извлечения
	        	   //Это делается для того, чтобы закрыть случайно
	        	   //выпавшую ошибку, например из-за отсутствия места на карте
	        	   //чтобы проинформировать об этом пользователя
	        	   this.pushErrorComplited();
	        	   ex.printStackTrace();
	           }
	           
	        } catch (IOException ex) {//Не удалось открыть архив
	        	//Остановка процесса извлечения
	        	this.pushErrorComplited();
	           ex.printStackTrace();        
	        }
		
		//Информируем об окончании процесса распаковки
		pushExtractCompleted();
	}//unpack

	/**
	 * SetTotal and SetCompleted ignore their values; progress is counted per entry through
	 * pushIncNumber instead.
	 */
	@Override
	public int SetTotal(long size) {
				return 0;
	}

	@Override
	public int SetCompleted(long completeValue) {
		return 0;
	}
	
	public void PrintString(String str){
        System.out.print(str);
    }

    public void PrintNewLine(){
        System.out.println("");
    }
     

    /**
     * {@inheritDoc}
     */
    public int PrepareOperation(int askExtractMode) {
       // Only ASK_EXTRACT, the mode printed as "Extracting", sets _extractMode, so only real
       // extractions are counted as successful.
       _extractMode = false;
       
       switch (askExtractMode) {
          case ASK_EXTRACT:
             _extractMode = true;
             break;
       }
       
       switch (askExtractMode) {
          case ASK_EXTRACT:
             this.PrintString("Extracting  ");
             File destFile = new File(_filePath);
             // Reports the absolute destination path of the entry about to be written.
             pushInProcessFile(destFile.getAbsolutePath());
             break;
          case ASK_TEST:
             PrintString("Testing     ");
             break;
          case ASK_SKIP:
             PrintString("Skipping    ");
             break;
       }
       
       this.PrintString(this._filePath);
       return 0;
    }

    /**
     * {@inheritDoc}
     */
    public int SetOperationResult(int operationResult) throws IOException {
       // A non-zero result closes the stream, increments NumErrors, pushes a localized message
       // and throws an IOException.
       switch (operationResult) {
          // In extract mode, a success is counted both as an extracted file and as a progress
          // step.
          case 0:
             if(this._extractMode){
            	 pushSuccessfulExtract();
            	 pushIncNumber();
             }                
             if (_outFileStream != null)
                _outFileStream.close();        
            this.PrintNewLine();
            break;
         // Each inner branch throws after NumErrors++, so the return at the end is reached only on
         // success.
         default:
             if (_outFileStream != null)
                _outFileStream.close();
             NumErrors++;
             this.PrintString("     ");          
             
             switch(operationResult) {              

	             // Code 1 gives the unsupported-file message; codes 2 and 3 and any other code
	             // give the possibly-corrupted message.
	             case 1:
	                 this.PrintString("Unsupported Method");
	                 pushErrorExtract(context.getString(R.string.msg_file_not_supported));
	                throw new IOException("error done");
	              case 2:
	                 this.PrintString("Data Error");                  
	                 pushErrorExtract(context.getString(R.string.msg_File_may_be_corrupted));
	                 throw new IOException("error done");
	              case 3:
	                 this.PrintString("CRC Failed");                 
	                 pushErrorExtract(context.getString(R.string.msg_File_may_be_corrupted));
	                 throw new IOException("error done");
	              default:
	                 this.PrintString("Unknown Error");                  
	                 pushErrorExtract(context.getString(R.string.msg_File_may_be_corrupted));
	                 throw new IOException("error done");
             }                
       }
       return 0;
    }

    /**
     * {@inheritDoc}
     */
    public int GetStream(int index, java.io.OutputStream[] outStream, int askExtractMode) throws IOException {
       
       // Clears both stream slots first, so an entry that returns early gets no stream and cannot
       // reuse the previous one.
       _outFileStream = outStream[0] = null;
          
       SevenZipEntry item = _archiveHandler.getEntry(index);
       
       // Names that leave the output folder, such as "../x", "/etc/x" or "C:x", get a null path
       // and no stream.
       if (!isRelativeEntryName(item.getName())) {
          _filePath = null;
          return 0;
       }
       
       if (item.isDirectory())
             _filePath = this.getOutPathForFile(item.getName(), Option.TYPE_FOLDER);
       else
          _filePath = this.getOutPathForFile(item.getName(), Option.TYPE_FILE);
       
       // A null from getOutPathForFile also leaves the entry without a stream.
       if(_filePath==null){
    	   return 0;
       }
       
       File file = new File(_filePath);        
       
       // Only ASK_EXTRACT touches the disk; ASK_TEST gets no stream.
       switch (askExtractMode) {
          case ASK_EXTRACT:
             
             try {
                isDirectory = item.isDirectory();                
                // Returns 0 if the folder already exists or mkdirs creates it, and 1 if it cannot
                // be created.
                if (isDirectory) {               
                   if (file.isDirectory())
                      return 0;
                   else if (file.mkdirs())           
                      return 0;
                    else //Если не удалось создать папку
                       return 1;
                } else {
                   // Parent folders are created before the file is opened; a failed mkdirs returns
                   // 1.
                   File dirs = file.getParentFile();
                   if(dirs!=null){
                      boolean isExistDirs = dirs.exists();
                      if(!isExistDirs){
                         if(!dirs.mkdirs())
                            return 1;
                      }
                   }
                   
                   long pos = item.getPosition();
                   // With position -1 the old file is deleted and writing starts at offset 0, so
                   // no stale bytes from a longer earlier file remain; otherwise the existing file
                   // is kept and writing starts at pos.
                   if(pos == -1){

                      file.delete();
                   }
                    
                   RandomAccessFile outStr = new RandomAccessFile(_filePath, "rw");
                      
                   if (pos != -1) {
                      outStr.seek(pos);
                      } 
                   // Closing this wrapper closes the RandomAccessFile; SetOperationResult does
                   // that through _outFileStream.
                   outStream[0] = _outFileStream = new OutputStream(outStr);
                }
             } catch (IOException e){
            	 // Errors while creating or opening the file are returned as 1 instead of thrown.
            	 return 1;                
             }
             break;
          case ASK_TEST:
             break;
           default:
       }
       return 0;
    }




	/**
	 * Must run before Extract, because GetStream reads entries through _archiveHandler.
	 */
	public void Init(IInArchive archiveHandler){
		 NumErrors = 0;
		 this._archiveHandler=archiveHandler;
	}

	/**
	 * Проверяет, что имя элемента архива задает путь внутри папки извлечения
	 * (не абсолютный и без переходов "..")
	 */
	private static boolean isRelativeEntryName(String name){
		// A null name is let through as relative.
		if(name == null)
			return true;
		// Backslashes are turned into slashes first, so "a\..\b" becomes "a/../b" and is rejected.
		String n = name.replace('\\', '/');
		if(n.startsWith("/"))
			return false;
		// A colon as the second character means a drive prefix such as "C:".
		if(n.length() > 1 && n.charAt(1) == ':')
			return false;
		// Only whole path parts equal to ".." are rejected, so a name like "a..b" passes.
		for(String part : n.split("/")){
			if(part.equals(".."))
				return false;
		}
		return true;
	}

	@Override
	public ArrayList<String> getListContent() throws PasswordException,
			Exception {		
		ArrayList<String> cont = new ArrayList<String>();
		 try {
	           MyRandomAccessFile randomAccessFile = new MyRandomAccessFile(inFile, "r");
	           IInArchive archive = new Handler();
	           int ret = archive.Open(randomAccessFile);
	           
	           if(ret != 0) {
	              System.out.println("ERROR !");
	              randomAccessFile.close();
	              //Остановка процесса извлечения
				  pushErrorComplited();	              
	              pushExtractCompleted();
	              return cont;        
	           }
	           //Инициализация                      
	           Init(archive); 
	           PasswordIsDefined = false;
	           
	           // Folders become "0_" + name and files "1_" + size + "_" + name; a 10-byte file
	           // "a/b.txt" gives "1_10_a/b.txt" if checkPathChars leaves the name unchanged.
	           for(int i=0;i<archive.size();i++){
	        	   SevenZipEntry ent = archive.getEntry(i);
	        	   String itemList = UrchUtils.checkPathChars(ent.getName());
	        	   if(ent.isDirectory()){
	        		   itemList="0_"+itemList;
	        	   }
	        	   else{
	        		   itemList="1_"+ent.getSize()+"_"+itemList;
	        	   }
	        	   cont.add(itemList);
	           }
	           randomAccessFile.close();
	           
	           // The progress maximum is set to the entry count only after the whole table has
	           // been read.
	           this.pushMaxNumberFiles(archive.size());
	           
	        } catch (IOException ex) {//Не удалось открыть архив
	        	//Остановка процесса извлечения
	        	this.pushErrorComplited();
	           ex.printStackTrace();        
	        }
		//Информируем об окончании процесса распаковки
		pushExtractCompleted();
		return cont;
	}
	
	
	/**
	 * Adapts a RandomAccessFile to java.io.OutputStream so that writes land at the position seeked
	 * in GetStream; its name hides java.io.OutputStream inside this class, which is why the fields
	 * and GetStream use the full name.
	 */
	class OutputStream extends java.io.OutputStream {
	    RandomAccessFile file;
	    
	    public OutputStream(RandomAccessFile f) {
	       this.file = f;
	    }
	    
	    public void close() throws IOException {
	       this.file.close();
	       this.file = null;
	    }
	    
	    public void write(byte[] b) throws IOException {
	       this.file.write(b);
	    }
	    
	    public void write(byte[] b, int off, int len) throws IOException {
	       this.file.write(b, off, len);
	    }
	    
	    public void write(int b) throws IOException {
	       this.file.write(b);
	    }
	 }
}
