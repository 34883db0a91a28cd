import java.awt.AWTPermission;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.util.prefs.Preferences;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;

import processing.core.PGraphics;
import processing.opengl.PGraphicsOpenGL;
import processing.opengl.PJOGL;

/**
 * 	libSys - a system utilities library developed using
 * 			 the Processing programming environment
 */

public class libSys {

	// ========================================================================  Base setup  - Do your library edits here!!!

	protected static String m_sCopyright = "\u00A9 [Your Name or Company], 2012"; 	 //  Edit the text (remove the first U+00A9 from the string if it causes errors)
	public static String getCopyright() {
		return m_sCopyright;
	}
	public static void setCopyright(String info) {
		// A null value is ignored and the previous text is kept.
		if(info != null) { m_sCopyright = info; }
	}


	protected static String m_sAppTitle = "[The Name of Your App]"; 	//	Default app title (can be set elsewhere later)
	public static String getAppTitle() {
		return m_sAppTitle;
	}
	public static void setAppTitle(String title) {
		if(title != null) {
			// A null title is ignored and the previous title is kept.
			m_sAppTitle = title.trim();
		}
	}

	// ========================================================================



	// ========================================================================  GeometryCache - an OpenGL display list wrapper

	public class GeometryCache
	{
		protected PGraphicsOpenGL m_pGL = null;
		protected int m_iDisplayListId = -1;
		protected boolean m_bIsRecording = false;

		public boolean beginRecord(PGraphics canvas) {
			// Dispose of the old data (if we have any)!
			clear();
			m_bIsRecording = false;
			if(!(canvas instanceof PGraphicsOpenGL)) { return false; }
			m_pGL = (PGraphicsOpenGL)canvas;
			GL2 gl2 = getGL2();
			if(gl2 == null) { return false; }
			// what the canvas has batched so far is drawn now, and not recorded
			m_pGL.flush();
			m_iDisplayListId = gl2.glGenLists(1);
			gl2.glNewList(m_iDisplayListId, GL2.GL_COMPILE);
			m_bIsRecording = true;
			return true;
		}
		public boolean endRecord() {
			if(!m_bIsRecording) { return false; }
			m_pGL.flush();	// the canvas hands its batched drawing to OpenGL, into the list
			getGL2().glEndList();
			m_bIsRecording = false; // disable recording
			return true;
		}
		//	Public interface  **************
		public boolean hasValidContent() {
			// Content counts as valid only when a GL context is attached and a display list id of
			// zero or more has been assigned.
			if( (m_pGL != null) && (m_iDisplayListId >= 0) ) { return true; }
			return false;
		}
		public boolean draw() {
			if(m_bIsRecording || !hasValidContent()) { return false; }
			m_pGL.flush();
			getGL2().glCallList(m_iDisplayListId);
			return true;
		}
		public void clear() {
			if(hasValidContent()) { getGL2().glDeleteLists(m_iDisplayListId, 1); }
			m_iDisplayListId = -1;
		}
		/**
		 * The canvas's JOGL context, if it offers display lists.
		 */
		protected GL2 getGL2() {
			GL gl = ((PJOGL)m_pGL.pgl).gl;
			return gl.isGL2() ? gl.getGL2() : null;
		}
	}

	// ========================================================================


	// ========================================================================  UserPrefs - Use java.util.prefs API

	public static class UserPrefs {
		protected static Preferences m_pPrefs = null;
		protected static String m_sPath = "/performativedesign/default/";
		public static String getPath() {
			return m_sPath;
		}
		public static void setPath(String path) {
			// A trailing slash is forced because open() joins the path and key name with no
			// separator, e.g. "/a/b" becomes "/a/b/". A null path throws here.
			path = path.trim();
			if(!path.endsWith("/")) { path = path+"/"; }
			m_sPath = path;
		}
		protected static String m_sKeyName = "";
		public static String getKeyName() {
			// This compares by reference, so it only matches the original "" literal; once a key
			// name is set it stays, even if the app title changes later.
			if(m_sKeyName == "") { setKeyName(libSys.getAppTitle()); }
			return m_sKeyName;
		}
		public static void setKeyName(String name) {
			// Null or empty names are ignored and the previous key name is kept; a name of only
			// spaces is still accepted and trims to empty.
			if((name != null) && (name.length() > 0)) {
				name = name.trim().toLowerCase(); 	// get trimmed string
				// Only plain spaces are replaced; tabs and other characters pass through
				// unchanged.
				m_sKeyName = name.replace(" ", "_");	// no spaces allowed!
			}
		}

		/**
		 * Fetches the preferences node for repeated use and enables read/write access
		 * @return 	true if the Preferences object is successfully returned
		 */
		public static boolean open() {
			if(m_pPrefs == null) {
				// The node is fetched once and cached, so changing the path or key name after the
				// first open() has no effect on m_pPrefs. With the default path and an app title
				// of "My App" the node is "/performativedesign/default/my_app".
				m_pPrefs = Preferences.userRoot().node(getPath()+getKeyName());
			}
			if(m_pPrefs != null) {
				return true;
			}
			return false;
		}
		public static boolean edit() {
			return open();
		}
		/**
		 * Viewer method
		 * @return 		The Preferences object instance fetched by the open() method
		 */
		public static Preferences getPrefs() {
			return m_pPrefs;
		}

		/**
		 * Accessor methods to retrieve preference values
		 * Each method takes a default value to return if the supplied key is not found
		 * @param key	The key name to access
		 * @param defaultValue	A value to return only if the key is not found
		 * @return		The preference value associated with the key if found, the default supplied value otherwise
		 */
		public static boolean getBoolean(String key, boolean defaultValue) {
			// Every accessor and mutator assumes open() or edit() has already run; before that
			// m_pPrefs is null and each call throws a NullPointerException.
			return m_pPrefs.getBoolean(key, defaultValue);
		}
		public static int getInt(String key, int defaultValue) {
			return m_pPrefs.getInt(key, defaultValue);
		}
		public static float getFloat(String key, float defaultValue) {
			return m_pPrefs.getFloat(key, defaultValue);
		}
		public static double getDouble(String key, double defaultValue) {
			return m_pPrefs.getDouble(key, defaultValue);
		}
		public static String getString(String key, String defaultValue) {
			return m_pPrefs.get(key, defaultValue);
		}
		/**
		 * Mutator methods to write values to preferences
		 * @param key	The key name to write
		 * @param value	The value to assign to the key in the preferences store
		 */
		public static void putBoolean(String key, boolean value) {
			m_pPrefs.putBoolean(key, value);
		}
		public static void putInt(String key, int value) {
			m_pPrefs.putInt(key, value);
		}
		public static void putFloat(String key, float value) {
			m_pPrefs.putFloat(key, value);
		}
		public static void putDouble(String key, double value) {
			m_pPrefs.putDouble(key, value);
		}
		public static void putString(String key, String value) {
			m_pPrefs.put(key, value);
		}
	} 	// End UserPrefs



   /**
    * 	Calls the internal libClip getValidInstance() method and then forwards
    * 	commands to the resulting libClip instance
    * @param text	The plain text string to send to the Clipboard buffer
    * @return		true if no errors - false otherwise
    */
	public static boolean copyToClipboard(String text) {
		return libClip.getValidInstance().copyText(text);
	}

	/**
    *  Access method
    * 	Calls the internal libClip getValidInstance() method and then forwards
    * 	commands to the resulting libClip instance
    * @return		The clipboard text, or an empty string if none is available
    */
	public static String pasteFromClipboard() {
		return libClip.getValidInstance().pasteText();
	}




   /*!
   * 	Performs system clipboard transfer operations
   */
	private static class libClip implements ClipboardOwner
	{
	   /*!
	   \brief Class constructor

	   Associates a clipboard instance with this object
	   */
		private libClip() {
			// The field initializer has already run, so this always builds the clipboard on
			// construction.
			if(m_pClipboard == null) {
				createClipboard(); 	// Make certain the clipboard is associated with this object
			}
		}

		private static libClip s_pInstance = null;
	  /*!
	   \brief Access method for clip board instance
	   \return A valid clipboard object for our sandbox
	   */
		private static libClip getValidInstance() {
			// Created lazily on first use and shared by all callers; there is no synchronization,
			// so two threads racing here may each build an instance.
			if(s_pInstance == null) {
				s_pInstance = new libClip();
			}
			return s_pInstance;
		}

	  // ---- PRIVATE VARIABLES  --------
		private Clipboard m_pClipboard = null;

		private Clipboard getValidClipboard() {
			if(m_pClipboard == null) {
				createClipboard();
			}
			return m_pClipboard;
		}
		private void createClipboard() {
			SecurityManager security = System.getSecurityManager(); // make certain we have rights to use a system clipboard resource and grab one now
			if(security != null) {
				try {
					// A denied check drops to a private in-process clipboard, so copy and paste
					// still pair up inside this program but never reach other applications.
					security.checkPermission(new AWTPermission("accessClipboard"));
					m_pClipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
				}
				catch(SecurityException e) {
					m_pClipboard = new Clipboard("Application Clipboard");
				}
			}
			else {
				try {
					// With no security manager, a failing toolkit lookup leaves the clipboard
					// null; copyText then returns false and pasteText returns an empty string, and
					// the lookup is retried on the next call.
					m_pClipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
				}
				catch (Exception e) { } // no system clipboard available; leave it unset
			}
		}


	   /*!
	   \brief Method to transfer text to a string
	   \param text String containing the text to use to populate the clipboard transfer stream
	   \return true if the transfer and association with the associated clip board are successful - false. otherwise
	   This method tries to populate the clipboard with a simple text string.
	   */
	   protected boolean copyText(String text) {
		Clipboard clipbd = getValidClipboard();
		if(clipbd != null) {
		  StringSelection content = new StringSelection(text);
		  // and here's where we actually transfer the data to the clip board for use by others
		  clipbd.setContents(content, this);
		  return true;
		}
		return false;
	   }

	   /*!
	   \brief Method to retrieve text to a string
	   \return The text string previously transferred to the clip board or an empty string if the paste is unsuccessful

	   This method tries to extract a simple text string from the clipboard
	   */
	   protected String pasteText() {
		Clipboard clipbd = getValidClipboard();
		if(clipbd != null) {
		  Transferable content = clipbd.getContents(this);
		  // Both a null transfer and a non-text flavor yield an empty string, so callers cannot
		  // tell an empty clipboard from a failed paste.
		  if(content == null) { return ""; }
		  // on the other hand, the stringFlavor is basically a plain text string ...nice!
		  if(content.isDataFlavorSupported(DataFlavor.stringFlavor)) {
				// Errors while reading the data are printed and turned into an empty string rather
				// than thrown.
				try { return (String)content.getTransferData(DataFlavor.stringFlavor); }
				catch(Exception e) {
					e.printStackTrace(); return "";
				}
			}
		}
		return "";
	   }

	   @Override
	public void lostOwnership( Clipboard clipbd, Transferable contents)
		{

		}
	} // ---- End of libClip definition



}
