/*
 * Applies upgrade edits to a platform start-up script. updateChanges picks the .bat or .sh form of
 * the node's name and backs the script up under backupDir at the node's path. It then reads the
 * script into the shared line Vector v, applies each update node's property sets in order, and
 * rewrites the script from v. The static fields carry this state between steps and across
 * instances, so isNodeUpdated reads the sourceFile left by the latest updateChanges call.
 * revertChanges copies the backup back over the script and deletes it.
 */
package com.adventnet.me.opmanager.operations.server;

import com.adventnet.nms.tools.confchanges.AbstractConfChanges;
import com.adventnet.nms.tools.confchanges.ConfChangeUtil;
import com.adventnet.nms.tools.confchanges.ConfNode;
import com.adventnet.nms.tools.confchanges.ConfUpdateNode;
import com.adventnet.nms.tools.confchanges.ConfUpgradeException;
import com.adventnet.nms.tools.confchanges.ConfUtils;
import com.adventnet.nms.tools.confchanges.Property;
import com.adventnet.nms.tools.confchanges.PropertySet;
import com.adventnet.nms.util.FileConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class SetEnvChanges extends AbstractConfChanges
{
    static String filename = null;
    /**
     * Shared writer: updateChanges opens it on the script and writeFile writes through it and
     * closes it, so it must be set before writeFile runs.
     */
    static FileWriter fw = null;
    /**
     * Lines of the script being edited; every action reads and rewrites this Vector in place, and
     * writeFile writes it out.
     */
    static Vector v = null;
    /**
     * Holds the toString text of the update node currently being applied.
     */
    static String PROCESS_NAME = null;
    /**
     * Canonical path of the script handled by the latest updateChanges call; isNodeUpdated depends
     * on it, so it only has meaning after that call.
     */
    static String sourceFile = null;

    /**
     * Returns false without any edit when the script is missing, and true after rewriting it; any
     * exception becomes a ConfUpgradeException carrying only the message.
     */
    public boolean updateChanges(ConfNode node, File productConfHome, File productHome, File backupDir) throws ConfUpgradeException
    {
        String destinationFile = "";
        // True only while a backup made by this call may still be deleted on failure.
        boolean ownBackup = false;

        try
        {
            String osname     = System.getProperty("os.name");
            String a_fileName = node.getName();
            // The script name follows the running OS: a node named X maps to X.bat when os.name
            // starts with WINDOWS in any case, and to X.sh otherwise.
            if( osname.toUpperCase().startsWith("WINDOWS") )
            {
                a_fileName = a_fileName + ".bat";
            }
            else
            {
                a_fileName = a_fileName + ".sh";
            }
            String path = node.getAttribute("path");

            // The path is split on the platform separator and each segment is created under
            // backupDir in turn, so newFile ends as the backup folder mirroring path; for example
            // bin/env under /b gives /b/bin/env. With no segments newFile stays null, the
            // dereference below throws, and the call fails with a ConfUpgradeException.
            StringTokenizer stok = new StringTokenizer( path,File.separator );
            int numTok = stok.countTokens();
            File newFile = null;
            String tmpPath = "";
            String absolutePath = backupDir.getCanonicalPath();

            for( int i = 0; i<numTok; i++ )
            {
                String tok = stok.nextToken();
                absolutePath = absolutePath + File.separator + tok;

                newFile = new File( absolutePath );

                if( !newFile.exists() )
                {
                    newFile.mkdir();
                }
            }

            // The script is looked up under productConfHome at the same relative path used for the
            // backup folder.
            sourceFile = productConfHome.getCanonicalPath() + File.separator + path + File.separator +  a_fileName;
            destinationFile =  newFile.getAbsolutePath() + File.separator +a_fileName;
                
            // Canonical forms resolve '..' and links, so the existence checks and the later write
            // all use the same real path.
            sourceFile = new File( sourceFile ).getCanonicalPath();
            destinationFile = new File( destinationFile ).getCanonicalPath();
            
            boolean sourceExists = new File(sourceFile).exists();

            if( ! sourceExists )
            {
                System.out.println("The file "+a_fileName+" does not exists.");
                return false;
            }
            else
            {
                // An existing backup is left as it is, so a rerun keeps the earliest copy rather
                // than one that already holds edits.
                if( !( new File( destinationFile ).exists() ) )
                {
                    File f = new File( destinationFile );

                    File parent = f.getParentFile();

                    if( !parent.exists() )
                    {
                        parent.mkdirs();
                    }
                    ownBackup = true;
                    // ownBackup is set before the copy, so a copy that fails partway also lets the
                    // catch block remove the partial file.
                    ConfUtils.copyFile( sourceFile,destinationFile );
                }
            }

            // All edits work on this in-memory copy; nothing reaches the script until every update
            // node has been applied.
            v = ConfChangeUtil.getLinesInVector( new File(sourceFile) );

            Vector updateNodes   = node.getAllUpdateNodes();
            Enumeration e = updateNodes.elements();
            // Update nodes and their property sets are applied in the order given, each one seeing
            // the lines as the earlier ones left them.
            while(e.hasMoreElements())
            {
                ConfUpdateNode cun = (ConfUpdateNode)e.nextElement();
                PROCESS_NAME       = cun.toString();
                Vector prop_Set    = cun.getAllPropertySet();
                Enumeration e1 = prop_Set.elements();
                while(e1.hasMoreElements())
                {
                    PropertySet pS = (PropertySet)e1.nextElement();
                    // A set applies only when its os attribute, if given, is a case-insensitive
                    // prefix of os.name (so 'win' matches 'Windows 10'), and its language, if
                    // given, equals LANGUAGE from the server parameters, ignoring case and
                    // surrounding spaces. The parameters file is read again for every set that
                    // reaches this check.
                    if( pS.getAttribute("name").equals("replace_entry") )
                    {
                        String osName = pS.getAttribute("os");
                        if((osName != null) && (!(osname.toUpperCase().startsWith(osName.toUpperCase()))))
                        {
                            continue;
                        }
                        String language = pS.getAttribute("language");
                        String languageFromServerParam = getValueFromServerParams(productHome,"LANGUAGE");
						System.out.println("languageFromServerParam in replace_entry====>"+languageFromServerParam);
                        if(language!=null && (!(language.trim().equalsIgnoreCase(languageFromServerParam.trim()))))
                        {
                            continue;
                        }
                        Vector preVector = pS.getAllPropertySet();
                        Enumeration e2 = preVector.elements();
                        while(e2.hasMoreElements())
                        {
                            PropertySet a_pS = ( PropertySet )e2.nextElement();
                            if( a_pS.getAttribute("name").equals("replace") )
                            {
                                Vector prop = a_pS.getAllProperties();

                                String name = "";
                                String toReplace = "";
                                String replaceWith = "";

                                // Each pass overwrites the three fields, so only the last
                                // property's name, toReplace and replaceWith take effect.
                                for( int i = 0; i < prop.size(); i++ )
                                {                        
                                    Property p = ( Property )prop.elementAt( i );
                                    name = (String)p.getAttributeList().get("name");
                                    toReplace = (String)p.getAttributeList().get("toReplace");
                                    replaceWith = (String)p.getAttributeList().get("replaceWith");
                                }
								// For every line whose trimmed text starts with name, the first
								// occurrence of toReplace after the name is swapped for
								// replaceWith. For example, name 'set X=', toReplace 'a' and
								// replaceWith 'b' turn '  set X=cat' into 'set X=cbt', dropping
								// the leading spaces.
								for( int i = 0; i < v.size(); i++ )
								{
									String s = (String)v.elementAt(i);
									String keyString = name;
									if(s.trim().startsWith(keyString.trim()) )
									{
										String valueString = s.trim().substring(keyString.trim().length());

										int toReplaceStartIndex = valueString.indexOf(toReplace);
										if(toReplaceStartIndex != -1)
										{
											String startString = valueString.substring(0,toReplaceStartIndex);
											String endString = valueString.substring(toReplaceStartIndex+toReplace.length(),valueString.length());
											String fullString = name+startString+replaceWith+endString;
											v.remove(i);
											v.add(i, fullString);
										}
									}
								}
                            }
                        }
                    }
                    // prepend inserts its value right after the matched name prefix; it uses the
                    // same os and language filter as replace_entry.
                    if( pS.getAttribute("name").equals("prepend") )
                    {
                        String osName = pS.getAttribute("os");
                        if((osName != null) && (!(osname.toUpperCase().startsWith(osName.toUpperCase()))))
                        {
                            continue;
                        }
                        String language = pS.getAttribute("language");
                        String languageFromServerParam = getValueFromServerParams(productHome,"LANGUAGE");
						System.out.println("languageFromServerParam in prepend====>"+languageFromServerParam);
                        if(language!=null && (!(language.trim().equalsIgnoreCase(languageFromServerParam.trim()))))
                        {
                            continue;
                        }
                        Vector preVector = pS.getAllPropertySet();
                        Enumeration e2 = preVector.elements();
                        while(e2.hasMoreElements())
                        {
                            PropertySet a_pS = ( PropertySet )e2.nextElement();
                            if( a_pS.getAttribute("name").equals("variable") || a_pS.getAttribute("name").equals("entry") || a_pS.getAttribute("name").equals("other"))
                            {
                                Vector prop = a_pS.getAllProperties();

                                String name = "";
                                String value = "";
                                String use = "";
                                String doOnce="";

                                // Only the last property's name, value, use and doOnce take effect
                                // after this loop.
                                for( int i = 0; i < prop.size(); i++ )
                                {                        
                                    Property p = ( Property )prop.elementAt( i );
                                    name = (String)p.getAttributeList().get("name");
                                    value = (String)p.getAttributeList().get("value");
                                    use = (String)p.getAttributeList().get("use");
                                    doOnce = (String)p.getAttributeList().get("doOnce");
                                }

                                // With use='os' the value becomes a path-list item ending in the
                                // platform separator. A variable JAVA becomes %JAVA%; on Windows
                                // or $JAVA: elsewhere, and an entry lib gains ';' or ':'. Values
                                // of 'other' sets are used as given.
                                if(use!=null && use.equals("os"))
                                {
                                    if(osname.toUpperCase().startsWith("WINDOWS"))
                                    {
                                        if(a_pS.getAttribute("name").equals("variable")) 
                                        {
                                            value = "%" + value + "%" +";";
                                        }
                                        else if(a_pS.getAttribute("name").equals("entry"))
                                        {
                                            value = value + ";";
                                        }
                                    }
                                    else
                                    {
                                        if(a_pS.getAttribute("name").equals("variable")) 
                                        {
                                            value = "$" + value + ":";
                                        }
                                        else if(a_pS.getAttribute("name").equals("entry"))
                                        {
                                            value = value + ":";
                                        }
                                    }
                                }

                                for( int i = 0; i < v.size(); i++ )
                                {                        
                                    String s   = ( String )v.elementAt( i );
                                    int index  = s.trim().indexOf( name );
                                    int len    = name.length();
                                    if(  index == 0 && ( !s.trim().startsWith("#") || !s.trim().startsWith("rem")))
                                    {
                                        String s1 = (String)v.remove( i );
                                        String first_str  = name;
                                        // The line is rebuilt from its trimmed text, so name
                                        // 'PATH=' and value '$A:' turn '  PATH=/bin' into
                                        // 'PATH=$A:/bin'; doOnce=true stops after the first such
                                        // line.
                                        String last_str   = s1.trim().substring(name.length());
                                        s1 = first_str + value + last_str;
                                        v.add(i,s1);

                                        if(doOnce != null && doOnce.equalsIgnoreCase("true"))
                                        {
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    else if(pS.getAttribute("name").equals("append"))
                    {
                        // append adds its value to the end of each matched line. With use='os' the
                        // separator goes before the value instead, giving ';%JAVA%' or ':$JAVA'.
                        String osName = pS.getAttribute("os");
                        if((osName != null) && (!(osname.toUpperCase().startsWith(osName.toUpperCase()))))
                        {
                            continue;
                        }
                        String language = pS.getAttribute("language");
                        String languageFromServerParam = getValueFromServerParams(productHome,"LANGUAGE");
						System.out.println("languageFromServerParam in append====>"+languageFromServerParam);
                        if(language!=null && (!(language.trim().equalsIgnoreCase(languageFromServerParam.trim()))))
                        {
                            continue;
                        }
                        Vector appVector = pS.getAllPropertySet();
                        Enumeration e2 = appVector.elements();
                        while(e2.hasMoreElements())
                        {
                            PropertySet a_pS = ( PropertySet )e2.nextElement();
                            if( a_pS.getAttribute("name").equals("variable") || (a_pS.getAttribute("name").equals("entry")) || a_pS.getAttribute("name").equals("other"))
                            {
                                Vector prop = a_pS.getAllProperties();

                                String name = "";
                                String value = "";
                                String use = "";
                                String doOnce = "";

                                for( int i = 0; i < prop.size(); i++ )
                                {                        
                                    Property p = ( Property )prop.elementAt( i );
                                    name = (String)p.getAttributeList().get("name");
                                    value = (String)p.getAttributeList().get("value");
                                    use = (String)p.getAttributeList().get("use");
                                    doOnce = (String)p.getAttributeList().get("doOnce");			
                                }

                                if(use!=null && use.equals("os"))
                                {
                                    if(osname.toUpperCase().startsWith("WINDOWS"))
                                    {
                                        if(a_pS.getAttribute("name").equals("variable")) 
                                        {
                                            value = ";" + "%" + value + "%";
                                        }
                                        else if(a_pS.getAttribute("name").equals("entry"))
                                        {
                                            value = ";" + value;
                                        }
                                    }
                                    else
                                    {
                                        if(a_pS.getAttribute("name").equals("variable")) 
                                        {
                                            value = ":" + "$" + value;
                                        }
                                        else if(a_pS.getAttribute("name").equals("entry"))
                                        {
                                            value = ":" + value;
                                        }
                                    }
                                }

                                for( int i = 0; i < v.size(); i++ )
                                {                        
                                    String s   = ( String )v.elementAt( i );
                                    int index  = s.trim().indexOf( name );
                                    int len    = name.length();
                                    if(  index == 0 &&( !s.trim().startsWith("#") || !s.trim().startsWith("rem")))
                                    {
                                        String s1 = (String)v.remove( i );
                                        // Unlike prepend, the untrimmed line is extended, so its
                                        // leading spaces stay: 'PATH=/bin' with ':$A' gives
                                        // 'PATH=/bin:$A'.
                                        s1 = s1 + value;
                                        v.add(i,s1);

                                        if(doOnce != null && doOnce.equalsIgnoreCase("true"))
                                        {
                                            break;
                                        }
                                    }
                                }
                            }   	
                        }
                    }
                    else if(pS.getAttribute("name").equals("Modify_entry"))
                    {
                        // Modify_entry takes oldEntry and newEntry from properties with those
                        // names and has no os or language filter; a missing property leaves its
                        // value as the empty string.
                        Vector prop    = pS.getAllProperties();													
                        String oldName = "";
                        String newName = "";
                        for(int i=0; i<prop.size(); i++)
                        {
                            Property p = (Property)prop.elementAt(i);
                            String oldEntry = (String)p.getAttributeList().get("name");
                            if(oldEntry.equals("oldEntry"))
                            {
                                oldName = (String)p.getAttributeList().get("value");
                            }
                            String newEntry = (String)p.getAttributeList().get("name");
                            if(newEntry.equals("newEntry"))
                            {
                                newName = (String)p.getAttributeList().get("value");
                            }
                        }
                        // In each line containing oldName only its first occurrence is replaced;
                        // for example oldName 'x.jar' and newName 'y.jar' turn 'CP=x.jar;x.jar'
                        // into 'CP=y.jar;x.jar'. An empty oldName matches at index 0 of every
                        // line, so newName is put in front of each one.
                        for(int i=0; i<v.size(); i++)
                        {
                            String s   = ( String )v.elementAt( i );
                            int index  = s.indexOf( oldName );
                            int len    = oldName.length();
                            if(index >= 0)
                            {
                                String first_str = s.substring( 0,index);
                                String last_str = s.substring( index+len);
                                v.remove( s );
                                s= first_str + newName + last_str;
                                v.add(i,s);
                            }
                        }
                    }
                    else if(pS.getAttribute("name").equals("Add_line"))
                    {
                        // A property without an after attribute adds its name as a new last line.
                        // With after, the new line is name plus the LOCALE_LANGUAGE or
                        // LOCALE_COUNTRY system property for LANGUAGE or COUNTRY names, or else
                        // name, a space and value when value is not blank.
                        Vector prop = pS.getAllProperties();
                        for(int i=0; i<prop.size(); i++)
                        {
                            Property p = (Property)prop.elementAt(i);
                            if(p.getAttributeList().get("after") == null)
                            {
                                String s = (String)p.getAttributeList().get("name");
                                v.addElement(s);
                            }
                            else
                            {
                                String after_line = (String)p.getAttributeList().get("after");
                                String newName = (String)p.getAttributeList().get("name");
                                String newVal  = (String)p.getAttributeList().get("value");
                                if( newName.startsWith("LANGUAGE") )
                                    {
                                        String Language = getLanguageFromLauncher(productConfHome);
                                        newName = newName + Language;
                                    }
                                else if( newName.startsWith("COUNTRY") )
                                    {
                                        String Country = getCountryFromLauncher(productConfHome);
                                        newName = newName + Country;
                                    }
                                else if(newVal != null && !(newVal.trim().equals("")) )
                                    {
                                        newName = newName + " " + newVal;
                                    }
                                // The new line is inserted after every line whose trimmed text
                                // starts with after_line, not just the first, and is stepped over.
                                for(int r=0; r<v.size(); r++)
                                {
                                    String s = (String)v.elementAt(r);
                                    if(s.trim().startsWith(after_line))
                                    {
                                        v.add(r+1,newName);
                                        r++;
                                    }
                                }
                            }
                        }
                    }
                    else if(pS.getAttribute("name").equals("Remove_line"))
                    {
						// Only the first line exactly equal to name, spaces included, is removed;
						// a name that matches no line is ignored.
						Vector prop = pS.getAllProperties();
						for(int i=0; i<prop.size(); i++)
						{
							Property p = (Property)prop.elementAt(i);
							String s = (String)p.getAttributeList().get("name");
							if(v.contains(s))
							{
								v.remove(s);
							}
						}							
                    }
                    else if(pS.getAttribute("name").equals("Insert_line"))
                    {
                        // Property names other than previous, current and next are ignored; a
                        // missing one stays the empty string, which as a prefix matches any line.
                        Vector prop = pS.getAllProperties();
						String prev = "";
						String current = "";
						String next = "";
						for(int i=0; i<prop.size(); i++)
						{
							Property p = (Property)prop.elementAt(i);
							String s = (String)p.getAttributeList().get("name");
							if(s.equals("previous"))
							{
								prev = (String)p.getAttributeList().get("value");
							}
							else if(s.equals("current"))
							{
								current = (String)p.getAttributeList().get("value");
							}
							else if(s.equals("next"))
							{
								next = (String)p.getAttributeList().get("value");
							}
						}	
						v = getAllElements(v,prev,current,next);
                    }
                }
            }
            // Once the script is opened for writing the backup is its only whole copy.
            ownBackup = false;
            // Opening the FileWriter empties the script, so a failure from here on leaves it
            // partly written, and revertChanges can restore it from the backup.
            fw = new FileWriter(sourceFile);
            writeFile(v);
        }
        catch(Exception e)
        {
            // On a failure before the script is rewritten, a backup this run made is deleted; a
            // backup of an earlier run stays. The error is rethrown with only its message.
            File f = new File(destinationFile);
            if(ownBackup && f.exists())
            {
                f.delete();
            }
            e.printStackTrace();
            throw new ConfUpgradeException( e.getMessage() );
        }
        return true;
    }

    /**
     * Writes each element followed by the platform line separator through the shared fw, then
     * closes it. A write error is thrown, so updateChanges fails.
     */
    public void writeFile(Vector to) throws IOException
    {
        try
        {
            Enumeration e = to.elements();
            while( e.hasMoreElements() )
            {
                String s = (String)e.nextElement();
                fw.write( s+System.getProperty("line.separator") );
                fw.flush();
            }
        }
        finally
        {
            fw.close();
        }
    }

        /**
         * Copies the backup at backupDir/path/name(.bat or .sh) over the script in productConfHome
         * and then deletes the backup. It returns quietly when no backup exists, though the target
         * folder is created first even then. A copy failure becomes a ConfUpgradeException and the
         * backup is kept.
         */
        public void revertChanges( ConfNode node, File productConfHome, File productHome, File backupDir )throws ConfUpgradeException
        {

                String path = node.getAttribute( "path" );
                String fileName = node.getAttribute( "name" );

                String osname = System.getProperty("os.name");
                if( osname.toUpperCase().startsWith("WINDOWS") )
                {
                    fileName =fileName + ".bat";
                }
                else
                {
                    fileName = fileName + ".sh";
                }

                String filePath  =   path  + File.separator + fileName;

                String source = backupDir.toString() + File.separator + filePath;

                String destination   =   productConfHome + File.separator + filePath;

                File destinationDir  =   new File( productConfHome + File.separator + path );

                File sourceFile      =   new File( source );

                if( !destinationDir.exists() )
                {
                    destinationDir.mkdirs();
                }

                if( !sourceFile.exists() )
                {
                    return;
                }

                try
                {
                    ConfUtils.copyFile( source, destination );
                }
                catch( Exception e )
                {
                    throw new ConfUpgradeException( e.getMessage() );
                }
                // Deleting the backup means a second revert does nothing, and the next
                // updateChanges takes a fresh backup.
                sourceFile.delete();
        }
		
	/**
	 * Both locale helpers ignore their File argument and return the launcher's system property,
	 * which is null when unset.
	 */
	private String getCountryFromLauncher( File fs )
	{
		return System.getProperty("LOCALE_COUNTRY");
	}
	
	private String getLanguageFromLauncher( File fs )
	{
            return System.getProperty("LOCALE_LANGUAGE");
	}

	/**
	 * Inserts current once, between the first adjacent pair where one line starts with prev and
	 * the next starts with next; for example prev 'a' and next 'c' on [a1, c1] give [a1, current,
	 * c1]. With fewer than two lines or no such pair the list is returned unchanged. The same
	 * Vector is changed and returned.
	 */
	private Vector getAllElements(Vector v, String prev, String current, String next)
	{
		for( int i = 0; i < v.size() - 1; i++ )
		{
			String line = (String)v.elementAt(i);
			String next_1 = "";
			if(line.startsWith(prev))
			{
				next_1 = (String)v.elementAt(i+1);
				if(next_1.startsWith(next))
				{
					v.add((i+1), current);
					return v;
				}
			}
		}
		return v;
	}

	/**
	 * Reads FileConstants.SERVERPARAMETERS_CONF whatever serverHome is. It returns "" when the
	 * key is absent or the file cannot be loaded, so a language filter then matches no set.
	 */
	private String getValueFromServerParams( File serverHome,String PropName )
	{
		String propertyName       = "";
		File serverParamsFile     = new File(FileConstants.SERVERPARAMETERS_CONF);
		Properties prop           = new Properties();
		String value = "";

		try (InputStream serverPropIS = new FileInputStream(serverParamsFile))
		{
			prop.load(serverPropIS);
		}
		catch (Exception exc)
		{
			System.out.println("Problem in Loading Properties file");
			exc.printStackTrace();
		}
		propertyName = PropName;
		// A missing key falls back to the empty string, so callers can trim the result without a
		// null check.
		value = prop.getProperty(propertyName, "");
		return value;
	}
	
	/**
	 * Returns true when no lines come back from the script named by sourceFile, or when a line
	 * contains a particular jar name, and false otherwise or on any exception. Before any
	 * updateChanges call sourceFile is null, so the File constructor throws and the result is
	 * false.
	 */
	public boolean isNodeUpdated()
	{
		try
		{
			Vector v1 = ConfChangeUtil.getLinesInVector( new File(sourceFile) );
			if(v1 == null)
			{
				return true;
			}
			for(int j=0; j<v1.size(); j++)
			{
				String s = (String)v1.elementAt(j);
				if(s.trim().indexOf("AdventNetJta.jar") >= 0)
				{
					return true;
				}
			}
			return false;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}
	public static void main(String[] a)
	{

	}
}
