import java.io.BufferedInputStream;
import java.net.URL;
import java.util.Vector;

/**
 * This class determines the external ip address.<br> 
 * 
 */
class InternetIP  {
	
	// URLs
	private String[] urls = {
		"http://checkip.dyndns.org"
	};
	
	// ip find prefix
	private String[] prefix = {
		"Current IP Address: "
	};
	
	// ip find postfix
	private String[] postfix = {
		"</body>",
	};
	
	private Vector ipSave = new Vector();
	
	/**
	 * Constructor
	 */
	InternetIP() {
		
	}
	
	/**
	 * Get the Internet IP
	 * @return ip on success
	 * @return null on error
	 */
	String getInternetIP() {
		String retValue = null;
		ipSave.clear();
		downloadPages();
		boolean allEqual = true;
		// The address is accepted only if every page that yielded one agrees. Failed pages add
		// nothing, and no result gives null.
		for (int i = 1; i < ipSave.size(); i++) {
			if (!ipSave.elementAt(i-1).equals(ipSave.elementAt(i))) {
				allEqual = false;
				break;
			}
		}
		if (allEqual && ipSave.size() > 0) {
			retValue = ipSave.elementAt(0).toString();
		}		
		return retValue;
	}
	
	/**
	 * Download Webpages
	 */
	private void downloadPages() {
		for (int i = 0; i < urls.length; i++) {
			try {
				StringBuffer sb = new StringBuffer();
				URL url = new URL(urls[i]);
				try (BufferedInputStream bis = new BufferedInputStream(url.openStream())) {
					int tmp = 0;
				    while ((tmp = bis.read()) != -1)
				    	sb.append((char)tmp);
				    parseIP(sb.toString(), i);
				}
			} catch (Exception e) {
				
			}
		}
	}
	
	/**
	 * Parse one downloaded website.
	 * @param htmlPage
	 * @param pos
	 */
	private void parseIP(String htmlPage, int pos) {
		if (htmlPage.indexOf(prefix[pos]) == -1) {
			return;
		}
		// prefix[i] and postfix[i] belong to urls[i]. The address is the text between them.
		int tmp1 = htmlPage.indexOf(prefix[pos])+prefix[pos].length();
		int tmp2 = htmlPage.indexOf(postfix[pos]);
		ipSave.addElement(htmlPage.substring(tmp1, tmp2));
	}
}
