/*
 * Command-line tool that sends an installation-failure report to a web form in one POST. It takes
 * name, phone, email and a log path as arguments 0 to 3, builds a text body from an environment
 * header followed by the log's lines, and sends all of them as form parameters. The target URL
 * comes from the upload.url system property, with a built-in default. With fewer than four
 * arguments the lookup throws before any request is made, and the exception is printed.
 */
package com.adventnet.me.opmanager.operations.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;

public class UploadFailedInstallationDetails
{
	public static void main(String[] args)
	{
		String url = System.getProperty("upload.url", "https://creator.zoho.com/api/xml/websiteforms/Installation_failed/add/");
		InputStream in = null;
		PostMethod method = null;
		try
		{
			HttpClient client = new HttpClient();
			method = new PostMethod(url);
			method.addParameter( "authtoken", "YOUR_AUTH_TOKEN");
			method.addParameter( "scope", "creatorapi");

			String name = args[0];

			String phoneNo = args[1];

			String emailid = args[2];

			String fileLoc = args[3];

			method.addParameter( "First_Name", name);

			String s = null;
			StringBuffer sb = new StringBuffer();
			try
			{
				// The product home is taken as everything before the last separator of the log
				// path.
				String productHome = fileLoc.substring(0,fileLoc.lastIndexOf(File.separator));
				String opmType = "StandAlone";
				File centralFile = new File(productHome+java.io.File.separator+"conf"+java.io.File.separator+"download-do.conf");
				File probeFile = new File(productHome+java.io.File.separator+"conf"+java.io.File.separator+"NOCServerDetails.xml");
				// The Central check comes first, so an install holding both files counts as
				// Central.
				if(centralFile.exists())
				{
					opmType = "Central";
				}
				else if(probeFile.exists())
				{
					opmType = "Probe";
				}
				sb.append("*********************************************************"+"\n");
				sb.append("OpManager Installation Path :"+fileLoc+"\n"+"OpManager Type :"+opmType+"\n");
				sb.append("Language :"+System.getProperty("user.language")+"\n"+"Encoding :"+System.getProperty("sun.jnu.encoding")+"\n");
				sb.append("*********************************************************"+"\n");
				// A failure while reading the log is only printed, so the report is still sent
				// with whatever text was gathered by then.
				FileReader fr   = new FileReader(fileLoc);
				BufferedReader br = new BufferedReader(fr);
				while( (s = br.readLine()) != null )
				{
					sb.append(s+"\n");
				}
				fr.close();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			method.addParameter( "Mobile_number", phoneNo);
			method.addParameter( "Email_Id", emailid);
			method.addParameter( "os_name", System.getProperty("os.name"));
			method.addParameter( "error_text", String.valueOf(sb));

			// The call waits for the server's reply; only the status code decides the message
			// printed below, and the body is not read.
			int statusCode = client.executeMethod( method );

			System.out.println(" ZohoCreator upload details : StatusCode: "+statusCode);

			// Only a 2xx status counts as uploaded.
			if( statusCode >= 200 && statusCode < 300 )
			{
				in = method.getResponseBodyAsStream();
				System.out.println(" Details Uploaded Successfully in ZohoCreator ....");
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// This also closes the response stream.
			if( method != null )
			{
				method.releaseConnection();
			}
		}
	}
}
