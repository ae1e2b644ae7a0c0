/*
 * Writes a two-level channel tree to XML and reads it back with Android's pull parser. buildXML
 * emits a channels root. For each parent channel it writes an id attribute, name, picurl and a
 * childchannel block of cchannel entries. parseXML walks the same layout and returns parents and
 * children as two parallel lists, so index i of one matches index i of the other.
 */
package cn.elvalia.weiboc.util;

import android.util.Xml;

import cn.elvalia.weiboc.data.Channel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class PullBuildXML {

	/**
	 * Precondition: childlist.get(i) must exist for each index of cachelist, because the two lists
	 * are read in step. A shorter childlist throws IndexOutOfBoundsException, and extra trailing
	 * child lists are ignored.
	 */
	public static void buildXML(List<Channel> cachelist,List<List<Channel>> childlist ,OutputStream out) throws IOException {
		XmlSerializer serializer = Xml.newSerializer();
		serializer.setOutput(out, "utf-8");
		serializer.startDocument("utf-8", true);

		serializer.startTag(null, "channels");
		for (int i = 0; i < cachelist.size(); i++) {
			serializer.startTag(null, "channel");
			serializer.attribute(null, "id", cachelist.get(i).getId());

			serializer.startTag(null, "name");
			serializer.text(cachelist.get(i).getName());
			serializer.endTag(null, "name");
			
			serializer.startTag(null, "picurl");
			serializer.text(cachelist.get(i).getPicUrl());
			serializer.endTag(null, "picurl");

			serializer.startTag(null, "childchannel");
			for (int j = 0; j < childlist.get(i).size(); j++) {
				serializer.startTag(null, "cchannel");
				serializer.attribute(null, "id", childlist.get(i).get(j).getId());

				serializer.startTag(null, "cname");
				serializer.text(childlist.get(i).get(j).getName());
				serializer.endTag(null, "cname");
				
				serializer.startTag(null, "cpicurl");
				serializer.text(childlist.get(i).get(j).getPicUrl());
				serializer.endTag(null, "cpicurl");
				
				serializer.endTag(null, "cchannel");
			}
			serializer.endTag(null, "childchannel");
			
			serializer.endTag(null, "channel");
		}
		serializer.endTag(null, "channels");
		
		serializer.endDocument();
		// The caller's stream is closed here, so it cannot be written to after this call.
		out.close();
	}
	
	
	@SuppressWarnings({ "unchecked", "null" })
	public static List<List> parseXML(InputStream fis) throws Throwable {
		List<List> mList = null;
		List<Channel> cacheList = null;
		List<List<Channel>> childCacheList=null;
		List<Channel> childlist = null;
		Channel mChannel = null;
		Channel mcChannel =null;
		XmlPullParser parser = Xml.newPullParser();

		parser.setInput(fis, "utf-8");
		int eventType = parser.getEventType();

		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			// START_DOCUMENT is the first event, so the lists exist before any tag is handled.
			case XmlPullParser.START_DOCUMENT: {
				mList = new ArrayList<List>();
				cacheList = new ArrayList<Channel>();
				childCacheList = new ArrayList<List<Channel>>();
				break;
			}
			case XmlPullParser.START_TAG: {
				if ("channel".equalsIgnoreCase(parser.getName())) {
					childlist = new ArrayList<Channel>();
					mChannel = new Channel();
					// Reads the first attribute by position, not by name, so id must be the first
					// attribute on the tag.
					String idString = parser.getAttributeValue(0);
					mChannel.setId(idString);
				}
				// mChannel is non-null only between a channel's start and end tags, so name and
				// picurl are taken only inside a channel. nextText moves the parser on to the
				// closing tag.
				if (mChannel != null) {
					if ("name".equalsIgnoreCase(parser.getName())) {
						String name = parser.nextText();
						mChannel.setName(name);
					} else if ("picurl".equalsIgnoreCase(parser.getName())) {
						String picurl = parser.nextText();
						mChannel.setPicUrl(picurl);
					}
				}
				if ("cchannel".equalsIgnoreCase(parser.getName())) {
					mcChannel = new Channel();
					String idString = parser.getAttributeValue(0);
					mcChannel.setId(idString);
				}
				if (mcChannel != null) {
					if ("cname".equalsIgnoreCase(parser.getName())) {
						String name = parser.nextText();
						mcChannel.setName(name);
					} else if ("cpicurl".equalsIgnoreCase(parser.getName())) {
						String picurl = parser.nextText();
						mcChannel.setPicUrl(picurl);
					}
				}
				break;
			}
			case XmlPullParser.END_TAG: {
				if ("cchannel".equalsIgnoreCase(parser.getName())) {
					// Each finished child goes into the child list of the channel that is
					// currently open.
					childlist.add(mcChannel);
					mcChannel = null;
				}
				if ("channel".equalsIgnoreCase(parser.getName())) {
					// A parent and its child list are added together, which keeps both lists the
					// same length and index-aligned.
					cacheList.add(mChannel);
					childCacheList.add(childlist);
					mChannel = null;
				}
				break;
			}
			}
			eventType = parser.next();
		}
		mList.add(cacheList);
		mList.add(childCacheList);
		return mList;
	}
}
