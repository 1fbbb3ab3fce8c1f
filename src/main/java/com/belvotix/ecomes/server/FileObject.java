/*
 * Base class for file-handling message objects that adds helpers to delete, copy, rename, read and
 * rewrite whole files on top of MessageObject. Each helper catches any failure and rethrows a new
 * Exception whose message names the path, so callers see one exception type. The two whole-file
 * writers keep a "~" backup of an existing target while writing and restore it if the write fails.
 * readFile streams a file to the response after an accept status line.
 */
package com.belvotix.ecomes.server;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Vector;

public abstract class FileObject extends MessageObject
{


	//====================================================
	// Constructor
	//====================================================
	public FileObject()
	{
	}

	//====================================================
	public void deleteFile( String strParmName, PrintWriter out) throws Exception
	{
                // A missing file and a refused delete are both raised inside the try, so they
                // reach the caller wrapped with the path and the inner reason on a second line.
                try{
			File f = new File(strParmName);
			if(!f.exists())
				throw new Exception("The file doesn't exist!");
			else{
				if(!f.delete()){
					throw new Exception("The file can not be deleted!");
				}
			}
		}
		catch(Exception e ) {
			String strError = "Error to delete the file :" + strParmName;
        	        strError = strError + "\r\n" + e.getMessage();
			throw new Exception(strError);
		}
	}

	//====================================================
	//Copy File
	//====================================================
	public void copyFile( String strParmName, String strNewFileName, PrintWriter out) throws Exception
	{
               	BufferedWriter bw_out = null;
		BufferedReader fin = null;
		try
		{
			// The source is checked before the destination is opened, so a missing source never
			// creates or truncates the destination.
			File sourcefile = new File(strParmName);
			if(!sourcefile.exists()){
				throw new Exception("The file doesn't exist!");
			} else{
				FileReader rFile = new FileReader(sourcefile);
				fin = new BufferedReader(rFile);
			}

			bw_out = new BufferedWriter(new FileWriter(strNewFileName, false));

			String strTemp=null;
			// Copies line by line, so every line in the copy ends with the platform line separator
			// whatever the source used.
			while (fin!=null && ((strTemp=fin.readLine())!=null))	{
				bw_out.write(strTemp);
				bw_out.newLine();
			}

			if( bw_out!= null)
				bw_out.close();
			if( fin!= null)	
				fin.close();

		}
		catch( Exception e )
		{
			if(bw_out!=null)
				bw_out.close();
			if(fin!=null)
				fin.close();

			// Deletes the destination after any failure so a partial copy is not left behind; a
			// file that already existed under that name is lost as well.
			File f = new File(strNewFileName);
			if (f.exists())
				f.delete();
			String strError = "Error to copy the file :" + strParmName;
			strError = strError +" into the new file: "+strNewFileName;
                	strError = strError + "\r\n" + e.getMessage();
			throw new Exception(strError);
		}
	}

	//====================================================
	//Rename File
	//====================================================
	public void renameFile( String strParmName, String strNewFileName, PrintWriter out) throws Exception
	{
		try
		{
			File ofile = new File(strParmName);
			if(!ofile.exists())
				throw new Exception("The file doesn't exist!");
			
			File nfile = new File( strNewFileName);
			// Refuses to replace an existing target, so a rename never overwrites another file.
			if(nfile.exists())
				throw new Exception("The filename exists!");

			if (!ofile.renameTo(nfile))
				throw new Exception("The file can't be renamed!");
		}
		catch( Exception e )
		{
			String strError = "Error to rename the file :" + strParmName;
                	strError = strError + "\r\n" + e.getMessage();
			throw new Exception(strError);
		}

	}

	//====================================================
	//Write Data Into File
	//====================================================
	public void writeFile( String strParmName, BufferedReader in) throws Exception
	{
		boolean flag=false;
		File tmpFile = null;
		BufferedWriter bw_out = null;
		try{
			File infile = new File(strParmName);
			if( infile.exists())
			{
				flag=true;
				// Keeps the old content as name~ until the new content is fully written; the
				// backup is deleted only after close succeeds.
				tmpFile=new File(strParmName+"~");
				infile.renameTo(tmpFile);
			}
			bw_out = new BufferedWriter(new FileWriter(strParmName, false));
			String strTemp=null;
			while (in!=null && ((strTemp=in.readLine())!=null))
			{
				bw_out.write(strTemp);
				bw_out.newLine();
			}

			bw_out.close();
			if((flag)&&(tmpFile.exists()))
				tmpFile.delete();
		}
		catch( Exception e )
		{
			if (bw_out!=null)
				bw_out.close();
			// Moves the name~ backup back to the original name; the thrown message carries only
			// the path, not the cause.
			if(flag){
				File infile = new File(strParmName);
				tmpFile=new File(strParmName+"~");
				tmpFile.renameTo(infile);
			}
			String strError = "Error to write into the file :" + strParmName;
			throw new Exception(strError);
		}
	}

	//====================================================
	// Read File and Display
	//====================================================
	public void readFile( String strParmName, PrintWriter out) throws Exception
	{
              	BufferedReader fin = null;
		try{
			File sourcefile = new File(strParmName);
			FileReader rFile = new FileReader( sourcefile);
			fin=new BufferedReader(rFile);

			// The accept status line goes out before the file is read line by line, so if reading
			// fails partway the status and earlier lines are already in out.
			out.println( messageStatusCode[ACCEPT] );
			String strTemp=null;
			while ((strTemp=fin.readLine())!=null)
				out.println(strTemp);
			
			fin.close();
		}
		catch( Exception e )
		{
                	if (fin!=null)
				fin.close();
			String strError = "Error to read the file :" + strParmName;
                	strError = strError + "\r\n" + e.getMessage();
			throw new Exception(strError);
		}
	}

	//====================================================
	// Read File Data To Vector
	//====================================================
	public void readFileDataToVector( String strParmName, Vector strData) throws Exception
	{
     		BufferedReader fin = null;
		try{
			File sourcefile = new File(strParmName);
			// A missing file adds nothing and is not an error.
			if(!sourcefile.exists())
				return;
			FileReader rFile = new FileReader( sourcefile);
			fin=new BufferedReader(rFile);

			String strTemp=null;
			// Lines are appended after whatever strData already holds, which lets a caller join
			// several files into one vector.
			while ((strTemp=fin.readLine())!=null)
				strData.addElement(strTemp);
			
			fin.close();
		}
		catch( Exception e )
		{
                	if (fin!=null)
				fin.close();
			String strError = "Error to read the file :" + strParmName;
                	strError = strError + "\r\n" + e.getMessage();
			throw new Exception(strError);
		}
	}

	//====================================================
	// Write Vector Data Into File
	//====================================================
	public void writeVectorDataIntoFile( String strParmName, Vector strData) throws Exception
	{
		BufferedWriter bw_out=null;
		boolean flag=false;
		File tmpFile=null;
		try{
			File infile = new File(strParmName);
			if( infile.exists())
			{
				flag=true;
				// Uses the same backup-and-restore scheme as writeFile, with the lines taken from
				// strData and each element cast to String.
				tmpFile = new File(strParmName+"~");
				infile.renameTo(tmpFile);
			}
			bw_out = new BufferedWriter(new FileWriter(strParmName, false));

			for (int i=0;i<strData.size();i++)
			{
				bw_out.write((String)strData.elementAt(i));
				bw_out.newLine();
			}

			bw_out.close();
			if((flag)&&(tmpFile.exists()))
				tmpFile.delete();
		}
		catch( Exception e )
		{
			if(bw_out!=null)
				bw_out.close();
			if(flag){
				File infile = new File(strParmName);
				tmpFile=new File(strParmName+"~");
				tmpFile.renameTo(infile);
			}
			String strError = "Error to write into the file :" + strParmName;
			throw new Exception(strError);
		}
	}
}
