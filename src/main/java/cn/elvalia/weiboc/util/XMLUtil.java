/*
 * Keeps the list of blog accounts in a small XML file in app-private storage, shaped as a blogs
 * root holding blog elements with an id attribute and name, channel and usertype children.
 * Creation and the first read go through the XmlSerializer/XmlPullParser pair in writeXml and
 * parseXML, which also seeds the file from UserTokenTable when it is absent. Later edits load the
 * whole file with dom4j, change the tree in memory and rewrite the file through writeDocument, so
 * each edit replaces the file as a whole. It also makes temp folders on external storage and saves
 * objects to files with Java serialization.
 */
package cn.elvalia.weiboc.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.util.Xml;

import cn.elvalia.weiboc.data.UserToken;
import cn.elvalia.weiboc.data.db.UserTokenTable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class XMLUtil {
	private static final String TAG = "XMLUTIL";// 日志打印常量
	public static final String WEIBOKONG_PATH_TEMP = "/mnt/sdcard/weibokong/temp/";
	public static final String HOTTOPIC_TEMP = "/hottopic";// 热点微博临时目录
	public static final String STARS_TEMP = "/stars";// 名人微博临时目录
	/**
	 * 60 * 60 * 24 * 1000 = 86,400,000 milliseconds, one day.
	 */
	public static final long INTERVAL_TIME = (60 * 60 * 24 * 1000); // 刷新(更新)数据间隔时间 24小时
	/**
	 * Display name given to the seeded forwarding entries for each channel in parseXML.
	 */
	private static final String FORWORD = "热门转发";

	/**
	 * @param userTokens
	 * @return 生成XML字符串
	 */
	public static String writeXml(List<UserToken> userTokens) {
		// The output goes into an in-memory StringWriter, so nothing reaches disk here; the caller
		// passes the string to Write.
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);
			// Write <?xml declaration with encoding (if encoding not null) and
			// standalone flag (if standalone not null)
			serializer.startDocument("UTF-8", true);

			// The element and attribute names written here must match the names parseXML, delNode,
			// addNode and deleteBlogNode look for.
			serializer.startTag("", "blogs");
			for (UserToken userToken : userTokens) {
				serializer.startTag("", "blog");
				// id is the only attribute written, which parseXML depends on when it reads
				// attribute index 0.
				serializer.attribute("", "id", userToken.getUser_id());
				// 写用户名称
				serializer.startTag("", "name");
				serializer.text(userToken.getUserName());
				serializer.endTag("", "name");
				// 写渠道
				serializer.startTag("", "channel");
				serializer.text(userToken.getChannel());
				serializer.endTag("", "channel");
				// 写用户类型
				serializer.startTag("", "usertype");
				serializer.text(String.valueOf(userToken.getUserType()));
				serializer.endTag("", "usertype");

				serializer.endTag("", "blog");
			}
			serializer.endTag("", "blogs");
			serializer.endDocument();
			return writer.toString();
		} catch (Exception e) {
			// Any failure, including a NullPointerException from a null list, is rethrown
			// unchecked, so callers get an exception rather than a partial string.
			throw new RuntimeException(e);
		}
	}

	/**
	 * @param mContext
	 * @param path
	 * @param txt
	 * @return 生成XML文件
	 */
	public static boolean Write(Context mContext, String path, String txt) {
		boolean result = false;
		try {

			// MODE_PRIVATE replaces any existing file of this name, so the text given becomes the
			// whole file.
			OutputStream os = mContext.openFileOutput(path, Context.MODE_PRIVATE);
			OutputStreamWriter osw = new OutputStreamWriter(os);
			osw.write(txt);
			osw.close();
			os.close();

			result = true;
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
		// Stays false if opening or writing failed, since both exceptions are swallowed; other
		// runtime exceptions propagate.
		return result;
	}

	/**
	 * @param path
	 * @param context
	 * @return 使用PULL方式解析XML,返回一个List<UserToken>
	 */
	public static List<UserToken> parseXML(String path, Context context) {
		// Stays null if the file cannot be opened or parsing fails before the START_DOCUMENT
		// event, so callers must handle a null result as well as an empty list.
		List<UserToken> mList = null;
		UserToken mUserToken = null;
		try {
			// Seeding always targets blog.xml in getFilesDir(), whatever path names.
			File file = new File(context.getFilesDir() + "/blog.xml");
			if (!file.exists()) {
				UserTokenTable table = new UserTokenTable(context);
				List<UserToken> userTokens = table.getAllUsersRemember();
				if (userTokens != null) {
					// An entry of type UserTokenTable.ADD is always appended when the file is
					// seeded, and it is not stored in the database.
					UserToken addToken = new UserToken();
					addToken.setUser_id("545kid");
					addToken.setChannel("add+");
					addToken.setUserName("add");
					addToken.setUserType(UserTokenTable.ADD);
					userTokens.add(addToken);

					// A size of 1 means the database returned no remembered users and only the ADD
					// entry is present, so three forwarding entries for sina, qq and wangyi are
					// added, each both to the list and to the database.
					if (userTokens.size() == 1) {
						// 写入新浪热门转发
						UserToken forwrodTokenSina = new UserToken();
						// The id is the current time in seconds plus a random int. For example,
						// 1000 seconds plus 25 gives "1000" + 25 = "1025". Separate calls with the
						// same second can still collide.
						String userId = String.valueOf((System.currentTimeMillis() / 1000)
								+ new Random().nextInt());// 随机生成userId
						forwrodTokenSina.setUser_id(userId);
						forwrodTokenSina.setChannel("sina");
						forwrodTokenSina.setUserName(FORWORD);
						forwrodTokenSina.setUserType(UserTokenTable.FORWORD);
						userTokens.add(forwrodTokenSina);
						saveUserWrapperToDB(userId, FORWORD, "sina", UserTokenTable.FORWORD, context);

						// 写入QQ热门转发
						UserToken forwrodTokenQQ = new UserToken();
						userId = String.valueOf((System.currentTimeMillis() / 1000)
								+ new Random().nextInt());// 随机生成userId
						forwrodTokenQQ.setUser_id(userId);
						forwrodTokenQQ.setChannel("qq");
						forwrodTokenQQ.setUserName(FORWORD);
						forwrodTokenQQ.setUserType(UserTokenTable.FORWORD);
						userTokens.add(forwrodTokenQQ);
						saveUserWrapperToDB(userId, FORWORD, "qq", UserTokenTable.FORWORD, context);

						// 写入网易热门转发
						UserToken forwrodTokenWangyi = new UserToken();
						userId = String.valueOf((System.currentTimeMillis() / 1000)
								+ new Random().nextInt());// 随机生成userId
						forwrodTokenWangyi.setUser_id(userId);
						forwrodTokenWangyi.setChannel("wangyi");
						forwrodTokenWangyi.setUserName(FORWORD);
						forwrodTokenWangyi.setUserType(UserTokenTable.FORWORD);
						userTokens.add(forwrodTokenWangyi);
						saveUserWrapperToDB(userId, FORWORD, "wangyi", UserTokenTable.FORWORD, context);

					}

					// The list is written in its order, so the ADD entry comes first and the
					// forwarding entries follow it.
					Write(context, "blog.xml", writeXml(userTokens));
				}
			}

			// Read with openFileInput, so path names a file in app-private storage, the same place
			// Write and writeDocument use.
			InputStream inputStream = context.openFileInput(path); // 读取
			XmlPullParser parser = Xml.newPullParser();// 获得xmlpullparser实例
			parser.setInput(inputStream, "utf-8");// 设置输入流
			int eventType = parser.getEventType();// 获得事件类型
			while (eventType != XmlPullParser.END_DOCUMENT) {// 判断是否到文档结尾
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:// 如果是文档开始
					// The list is created at document start, so a file with no blog elements gives
					// an empty list, not null.
					mList = new ArrayList<UserToken>();// 初始化ArrayList对象
					break;
				case XmlPullParser.START_TAG:
					if ("blog".equalsIgnoreCase(parser.getName())) {
						mUserToken = new UserToken();
						// Takes the first attribute by position, not by name, so it holds only
						// while id is the first attribute on each blog element.
						String idString = parser.getAttributeValue(0);
						mUserToken.setUser_id(idString);
					} else if ("name".equalsIgnoreCase(parser.getName())) {
						String nameString = parser.nextText();
						mUserToken.setUserName(nameString);
					} else if ("channel".equalsIgnoreCase(parser.getName())) {
						String chanelString = parser.nextText();
						mUserToken.setChannel(chanelString);
					} else if ("usertype".equalsIgnoreCase(parser.getName())) {
						// Integer.parseInt throws NumberFormatException on non-numeric text, and
						// none of the catch blocks below catches it.
						mUserToken.setUserType(Integer.parseInt(parser
								.nextText()));
					}
					break;
				case XmlPullParser.END_TAG:// 如果是结束标签
					if ("blog".equalsIgnoreCase(parser.getName())) {
						// A token is added only when its closing blog tag is reached, after its
						// name, channel and usertype children have filled it in.
						mList.add(mUserToken);
					}
					break;

				default:
					break;
				}
				eventType = parser.next();// 开始下面个标签
			}
			inputStream.close();
		} catch (FileNotFoundException e) {
			Log.e(TAG, e.getMessage(), e);
		} catch (XmlPullParserException e) {
			Log.e(TAG, e.getMessage(), e);
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
		}
		// If an IO or parser error occurs partway through, the tokens read so far are returned.
		return mList;

	}

	public static void saveUserWrapperToDB(String user_id, String name,
			String channel, int type, Context context) {
		UserTokenTable dbHelper = new UserTokenTable(context);// 初始化
		UserToken tokenWrapper = new UserToken();
		// Token and secret are both set to the channel string, so these entries carry no real
		// credentials. They are marked only by their type.
		tokenWrapper.setToken(channel);
		tokenWrapper.setSecret(channel);
		tokenWrapper.setUser_id(user_id);
		tokenWrapper.setUserName(name);
		tokenWrapper.setChannel(channel);
		// Login time is the moment of insertion.
		tokenWrapper.setLoginTime(new Date(System.currentTimeMillis()));
		tokenWrapper.setUserType(type);
		dbHelper.insert(tokenWrapper);
	}

	/**
	 * 根据channel和userType删除一个节点
	 * 
	 * @param channel
	 * @param userType
	 * @param context
	 * @param filePath
	 */
	public static void delNode(String channel, String userType,
			Context context, String filePath) {
		SAXReader sax = new SAXReader();
		Document doc = null;
		try {
			InputStream inputStream = context.openFileInput(filePath);
			doc = sax.read(inputStream);
			inputStream.close();
			if (doc != null) {
				List list;
				// Only blog elements directly under the blogs root are checked.
				list = doc.selectNodes("/blogs/blog");
				for (Iterator iter = list.iterator(); iter.hasNext();) {
					Element element = (Element) iter.next();
					Element channelElement = element.element("channel");
					Element usertypeElement = element.element("usertype");
					String mchannel = channelElement.getText();
					String musertype = usertypeElement.getText();
					// Matches on channel text and on the usertype text as a string. For example,
					// channel "qq" with userType "2" removes the first blog whose channel is qq
					// and usertype is 2. The break means later duplicates are kept.
					if (channel.equals(mchannel)
							&& userType.equals(musertype)) {
						element.getParent().remove(element);
						break;
					}
				}
				// The file is rewritten even when nothing matched, which leaves its content the
				// same apart from reformatting.
				writeDocument(filePath, doc, context);
			}
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
		} catch (DocumentException e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * 根据userId和userType删除一个节点,保证删除的只有一个和userToken相同的节点
	 * 
	 * @param context
	 * @param filePath
	 * @param mUserId
	 * @param mUserType
	 */
	public synchronized static void delNode(Context context, String filePath,
			String mUserId, int mUserType) {
		// Synchronized on the XMLUtil class, so two calls of this overload do not interleave. The
		// other edit methods are not synchronized against it.
		SAXReader sax = new SAXReader();
		Document doc = null;
		try {
			InputStream inputStream = context.openFileInput(filePath);
			doc = sax.read(inputStream);
			inputStream.close();
			if (doc != null) {
				List list;
				list = doc.selectNodes("/blogs/blog");
				for (Iterator iter = list.iterator(); iter.hasNext();) {
					Element element = (Element) iter.next();
					Element usertypeElement = element.element("usertype");
					String userId = element.attribute("id").getValue();
					String musertype = usertypeElement.getText();
					// mUserType is turned into its decimal text before comparing. For example, 3
					// becomes "3", which fits the text writeXml and addNode produce.
					if (mUserId.equals(userId)
							&& musertype.equals(String.valueOf(mUserType))) {
						element.getParent().remove(element);
						break;
					}
				}
				writeDocument(filePath, doc, context);
			}
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
		} catch (DocumentException e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * @param filePath
	 * @param users
	 * @param context
	 * @return 添加一个List<UserToken> 到 XML文件中
	 */
	public static boolean addNodeOfList(String filePath,
			List<UserToken> users, Context context) {
		boolean flag = false;
		SAXReader sax = new SAXReader();
		Document doc = null;
		try {
			InputStream inputStream = context.openFileInput(filePath);
			doc = sax.read(inputStream);
			inputStream.close();
			if (doc != null) {
				Element root = doc.getRootElement();
				// In dom4j, content() is the element's live child list, so adding to it attaches
				// the new blog to the root.
				List mList = root.content();

				for (Iterator iterator = users.iterator(); iterator.hasNext();) {
					Element blog = DocumentHelper.createElement("blog");// 新增一个节点
					UserToken userToken = (UserToken) iterator.next();
					String id = userToken.getUser_id();
					blog.addAttribute("id", id);
					String name = userToken.getUserName();
					Element elementName = blog.addElement("name");
					elementName.setText(name);
					String channel = userToken.getChannel();
					Element elementChannel = blog.addElement("channel");
					elementChannel.setText(channel);
					String userType = String.valueOf(userToken.getUserType());
					Element elementuserType = blog.addElement("usertype");
					elementuserType.setText(userType);
					mList.add(blog);
				}

			}
			// flag becomes true as soon as the write returns, because writeDocument reports
			// failure by throwing rather than by a return value.
			writeDocument(filePath, doc, context);
			flag = true;
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
		} catch (DocumentException e) {
			Log.e(TAG, e.getMessage(), e);
		}
		return flag;
	}

	/**
	 * 添加一个节点,已有相同channel和userType的节点时只更新其id
	 * 
	 * @param filePath
	 * @param userToken
	 * @param context
	 */
	public static void addNode(String filePath, UserToken userToken,
			Context context) {
		SAXReader sax = new SAXReader();
		Document doc = null;
		try {
			InputStream inputStream = context.openFileInput(filePath);
			doc = sax.read(inputStream);
			inputStream.close();
			if (doc != null) {
				// Records whether an existing node with the same channel and usertype was found.
				// If so, only that node's id is updated and its name is left as it was.
				boolean flag = false;
				List list;
				list = doc.selectNodes("/blogs/blog");
				for (Iterator iter = list.iterator(); iter.hasNext();) {
					Element element = (Element) iter.next();
					Element channelElement = element.element("channel");
					Element usertypeElement = element.element("usertype");
					String channel = channelElement.getText();
					String usertype = usertypeElement.getText();
					if (channel.equals(userToken.getChannel())
							&& usertype.equals(String.valueOf(userToken
									.getUserType()))) {
						flag = true;
						// For example, an existing blog with channel sina and usertype 1 receiving
						// a token with id "X" ends up with id "X", and no second sina/1 node is
						// made.
						element.attribute("id").setValue(
								userToken.getUser_id());
						break;
					}
				}
				// Only when no match exists is a full new blog element appended at the end of the
				// root.
				if (!flag) {
					Element root = doc.getRootElement();
					List mList = root.content();
					Element blog = DocumentHelper.createElement("blog");// 新增一个节点
					String id = userToken.getUser_id();
					blog.addAttribute("id", id);
					String name = userToken.getUserName();
					Element elementName = blog.addElement("name");
					elementName.setText(name);
					String channel = userToken.getChannel();
					Element elementChannel = blog.addElement("channel");
					elementChannel.setText(channel);
					String userType = String.valueOf(userToken.getUserType());
					Element elementuserType = blog.addElement("usertype");
					elementuserType.setText(userType);
					mList.add(blog);
				}
				writeDocument(filePath, doc, context);
			}
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
		} catch (DocumentException e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * @param context
	 * @param filePath
	 * @param userToken
	 *            新增一个热门微博或是名人微博节点
	 */
	public static void addHotOrStarsNode(Context context, String filePath,
			UserToken userToken) {
		SAXReader sax = new SAXReader();
		Document doc = null;
		try {
			InputStream inputStream = context.openFileInput(filePath);
			doc = sax.read(inputStream);
			inputStream.close();
			if (doc != null) {
				Element root = doc.getRootElement();
				// Unlike addNode, no duplicate check is made here, so calling it twice with the
				// same token leaves two identical blog nodes.
				List mList = root.content();
				Element blog = DocumentHelper.createElement("blog");// 新增一个节点
				String id = userToken.getUser_id();
				blog.addAttribute("id", id);
				String name = userToken.getUserName();
				Element elementName = blog.addElement("name");
				elementName.setText(name);
				String channel = userToken.getChannel();
				Element elementChannel = blog.addElement("channel");
				elementChannel.setText(channel);
				String userType = String.valueOf(userToken.getUserType());
				Element elementuserType = blog.addElement("usertype");
				elementuserType.setText(userType);
				mList.add(blog);
			}
			writeDocument(filePath, doc, context);
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
		} catch (DocumentException e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * @param filePath
	 * @param doc
	 * @param mContext
	 */
	public static void writeDocument(String filePath, Document doc, Context mContext) {
		// 保存信息
		XMLWriter writer = null;
		try {

			// Pretty-print formatting adds indentation and newlines, and parseXML's pull loop
			// skips the extra text events through the default branch.
			OutputFormat format = OutputFormat.createPrettyPrint();
			format.setEncoding("UTF-8");

			// MODE_PRIVATE truncates the existing file before writing, so if the write fails
			// partway through, the file may be left incomplete.
			OutputStream os = mContext.openFileOutput(filePath,
					Context.MODE_PRIVATE);
			OutputStreamWriter osw = new OutputStreamWriter(os);

			writer = new XMLWriter(osw, format);
			writer.write(doc);
			writer.close();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			// Failures are logged and then rethrown unchecked with the path, so callers of the
			// edit methods see an exception instead of a silent loss.
			throw new RuntimeException(filePath + "SAVE FAILED ");
		} finally {
			// Closes the writer a second time after a successful write, and closes it once after a
			// failure between its creation and the first close.
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					Log.e(TAG, e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * @param filePath
	 * @param id
	 * @param mContext
	 * @return delete one blognode by id
	 */
	public static boolean deleteBlogNode(String filePath, String id,
			Context mContext) {
		boolean delSuccess = false;
		SAXReader sax = new SAXReader();
		Document doc = null;
		try {
			// A null id returns false without opening the file.
			if (id != null) {
				InputStream inputStream = mContext.openFileInput(filePath);// 读取文件不存在错误
				doc = sax.read(inputStream);
				inputStream.close();
				if (doc != null) {
					// 逐个比较id属性,不把id拼进XPath表达式
					Element blog = null;
					for (Object node : doc.selectNodes("/blogs/blog")) {
						Element element = (Element) node;
						if (id.equals(element.attributeValue("id"))) {
							blog = element;
							break;
						}
					}
					// The file is rewritten only when a matching node was found, and the result is
					// whatever remove reports.
					if (blog != null) {
						delSuccess = blog.getParent().remove(blog);
						writeDocument(filePath, doc, mContext);
					}
				}
			}
		} catch (DocumentException e) {
			Log.e(TAG, e.getMessage(), e);
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
		}
		return delSuccess;
	}

	/**
	 * @param filePath
	 * @param users
	 * @param mContext
	 * @return delete blognodes by List<userToken>
	 */
	public static boolean deleteBlogNode(String filePath,
			List<UserToken> users, Context mContext) {
		boolean delSuccess = false;
		SAXReader sax = new SAXReader();
		Document doc = null;
		try {
			if (users != null) {
				InputStream inputStream = mContext.openFileInput(filePath);// 读取文件不存在错误
				doc = sax.read(inputStream);
				inputStream.close();
				if (doc != null) {
					List list;
					list = doc.selectNodes("/blogs/blog");

					// Every match for every user is removed, not just the first, and delSuccess
					// becomes true if at least one node was removed.
					for (int i = 0; i < users.size(); i++) {
						String mUserId = users.get(i).getUser_id();
						int mUserType = users.get(i).getUserType();

						// The iterator is remade for each user so that each one scans the whole
						// remaining node list from the start.
						Iterator iter = list.iterator();
						while (iter.hasNext()) {
							Element element = (Element) iter.next();
							Element usertypeElement = element
									.element("usertype");
							String userId = element.attribute("id").getValue();
							String musertype = usertypeElement.getText();
							if (mUserId.equals(userId)
									&& musertype.equals(String
											.valueOf(mUserType))) {
								element.getParent().remove(element);
								// Taking the node out of the selected list too stops later users
								// from matching nodes that are already detached from the document.
								iter.remove();
								delSuccess = true;
							}
						}

					}
					// The file is rewritten even when no user matched.
					writeDocument(filePath, doc, mContext);
				}
			}
		} catch (DocumentException e) {
			Log.e(TAG, e.getMessage(), e);
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
		}
		return delSuccess;
	}

	/**
	 * @param filePath
	 *            sd卡上创建临时文件目录
	 */
	public static boolean createDir(String filePath) {
		boolean isCanSave = false;
		// 判断SD卡状态
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			// The name is appended directly to the base path. For example, HOTTOPIC_TEMP gives
			// "/mnt/sdcard/weibokong/temp//hottopic", and java.io.File collapses the doubled
			// separator.
			File path1 = new File(WEIBOKONG_PATH_TEMP + filePath);
			if (!path1.exists()) {
				path1.mkdirs();
			}
			// True whenever the storage is mounted, even if mkdirs did not create the directory.
			isCanSave = true;
		}
		return isCanSave;
	}

	/**
	 * save one object to an file
	 * 
	 * @param obj
	 * @param file
	 */
	public static void serializationOfObject(Object obj, File file) {
		try {
			// FileOutputStream replaces any existing file. An object that is not Serializable
			// causes NotSerializableException, an IOException that is caught and logged here.
			FileOutputStream fos = new FileOutputStream(file);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(obj);
			oos.flush();
			oos.close();
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * read object
	 * 
	 * @param file
	 * @return
	 */
	public static Object deserializationOfObject(File file) {
		Object object = null;
		try {
			FileInputStream fis = new FileInputStream(file);
			ObjectInputStream ois = new ObjectInputStream(fis);
			// Any failure, such as a missing file, a class that cannot be found or corrupt data,
			// is logged and leaves the result as null.
			object = ois.readObject();
			ois.close();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
		// Callers must cast the result and check for null.
		return object;
	}
}
