/*
 * Fetches the body of a URL as text for the CAS client, first rewriting an external address in the
 * URL to an internal one when both are configured. The two addresses are read from
 * casClient.properties, located through getStream, when the class is initialised. If the file or
 * either key is missing, the rewrite is skipped.
 */
package com.neusoft.education.tp.sso.util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility class used to make HTTP connections to the CAS server's validation
 * service.
 * 
 */
public class SecureURL {

	private static Log log = LogFactory.getLog(SecureURL.class);
	
    public static String retrieve(String url) throws IOException {

        if(log.isTraceEnabled()) {
            log.trace("entering retrieve(" + url + ")");
        }

        BufferedReader reader = null;
        try {
        	log.trace("进入SecureURL.retrieve");
        	log.trace("内网ip inNetIp=" + inNetIp);
        	log.trace("外网ip outNetIp=" + outNetIp);
        	log.trace("内网ip替换外网ip前 url=" + url);
        	//将外网ip替换为内网ip，已指向服务器内网地址
        	if (inNetIp != null && outNetIp != null) {
        		// Only the first occurrence is replaced, and outNetIp is interpreted as a regular
        		// expression, so a dot in it matches any character.
        		url = url.replaceFirst(outNetIp, inNetIp);
        	}
        	log.trace("内网ip替换外网ip后 url=" + url);
        	
        	URL connectionUrl = new URL(url);
        	URLConnection connection = connectionUrl.openConnection();
        	
        	//保证不使用keep-alive
        	connection.setRequestProperty("Connection", "close");

			try {
				// The body is always decoded as GBK, whatever charset the server declares.
				reader = new BufferedReader(new InputStreamReader(connection.getInputStream(),"GBK"));
			} catch (IOException ex) {
				ex.printStackTrace();
				throw ex;
			}
            StringBuffer buf = new StringBuffer();
            String line;
            while((line = reader.readLine()) != null) {
                // Each line is re-terminated with "\n", so "\r\n" endings become "\n" and a
                // non-empty body always ends with a newline.
                buf.append(line + "\n");
            }
            return buf.toString();
        } finally {
            try {
                if(reader != null) {
                    reader.close();
                }
            } catch(IOException e) {
                //ignore
            }
        }
    }
    
    private static String inNetIp = getInNetIp();
    private static String outNetIp = getOutNetIp();

    /** 
     * @return 返回指向内网地址的ip
     */
    public static String getInNetIp() {
		Properties props = new Properties();
		try (InputStream stream = getStream("/casClient.properties")) {
			props.load(stream);
		}
		catch(Exception e) {
			// When getStream finds nothing it returns null and props.load throws, which lands
			// here, so a missing file gives null.
			return null;
		}
		return props.getProperty("inNetIp");
    }
    
    /** 
     * @return 返回指向外网地址的ip
     */
    public static String getOutNetIp() {
		Properties props = new Properties();
		try (InputStream stream = getStream("/casClient.properties")) {
			props.load(stream);
		}
		catch(Exception e) {
			return null;
		}
		return props.getProperty("outNetIp");
    }
    
    /**
     * Tries the path as a resource of this class, then through Class.class, then as a file-system
     * path with the leading slash added. Returns null if all three fail.
     */
    public static InputStream getStream(String file) {
		Class c = SecureURL.class;
		if (!file.startsWith("/")) {
			file = "/" + file;
		}
		InputStream stream = c.getResourceAsStream(file);
		if (stream == null) {
			c = Class.class;
			stream = c.getResourceAsStream(file);
		}
		if (stream == null) {
			try {
				stream = new FileInputStream(file);
			} catch (Exception e) {
				// ok to ignore
			}
		}
		return stream;
	}
}
