/*
 * Rewrites HTML pages for an in-page marking tool and extracts rows of fields from pages using a
 * marked template. Pages are parsed with htmlparser, and each tag gets a numbered "ice_" id from
 * the shared counter contentTagNum. The output methods then serialize the tree, adding mouse and
 * key handlers to body and the contents of the config script files. A template is a page whose
 * tags carry flag attributes set to "true": a row tag, optional tags and field tags.
 * extractContent parses page and template, builds a path to the first row tag, finds every
 * matching row in the page, and reads fields from each row by walking the row and the template
 * side by side.
 */
package com.galrotec.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.htmlparser.Node;
import org.htmlparser.NodeFilter;
import org.htmlparser.Parser;
import org.htmlparser.Tag;
import org.htmlparser.Text;
import org.htmlparser.filters.HasAttributeFilter;
import org.htmlparser.filters.TagNameFilter;
import org.htmlparser.scanners.ScriptScanner;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.ParserException;
import org.htmlparser.util.SimpleNodeIterator;

public class HTMLUtil {
	/**
	 * Encoding set on parsers for fetched pages, and the charset that bodies read as ISO8859-1 are
	 * decoded again into.
	 */
	private final static String HTML_CHARSET = "gb2312";

	/**
	 * Next number for "ice_" ids; markContent and markChildNode both advance it, and nothing shown
	 * resets it, so ids keep rising across calls and pages.
	 */
	private static long contentTagNum = 0;

	/**
	 * Config paths are relative, so FileReader in getScript resolves them against the process
	 * working directory.
	 */
	private final static String SCRIPT_FILE = "config/script.html";

	private final static String SCRIPT_PROPERTIES_FILE = "config/script.properties";

	private final static String CONTENT_FILE = "config/content.html";

	/**
	 * Template attribute: a tag set to "true" may be missing from a resource row without stopping
	 * the row match in extractContentFromRow.
	 */
	public final static String OPTIONAL_FLAG = "Optional";

	/**
	 * Template attribute marking a content tag; outputTemplateNode writes the row and field flags
	 * only for tags that have it.
	 */
	public final static String CONTENT_FLAG = "isIceContent";

	/**
	 * Template attribute marking the row tag; only the first such tag in the template is used for
	 * extraction.
	 */
	public final static String ROW_FLAG = "isIceRow";

	public final static String FIELD_SUBJECT = "subject";
	public final static String FIELD_LINK = "link";
	public final static String FIELD_TIME = "time";
	/**
	 * Parallel to FIELD_NAMES by index, so both arrays must keep the same length and order; e.g.
	 * index 2 maps the flag "isIceDescription" to the result key "description".
	 */
	public final static String[] FIELD_FLAG_NAMES = { "isIceSubject", "isIceLink", "isIceDescription", "isIceTime" };
	public final static String[] FIELD_NAMES = { "subject", "link", "description", "time" };

	static {
		// parse script contents leniently
		ScriptScanner.STRICT = false;
	}

	/**
	 * Returns the parsed page with ids added under each top-level node, or null when parsing
	 * fails. The top-level nodes are not marked themselves, because the loop passes only their
	 * children to markContent.
	 */
	public static NodeList getMarkedNodeList(String resource) {
		NodeList list = null;
		Parser parser = null;
		String html = null;
		try {
			// post.baidu.com 的页面需要特殊处理
			if (resource == null || resource.indexOf("post.baidu.com") < 0) {
				// Parser(String) takes the resource as a URL or a file name and loads it itself.
				parser = new Parser(resource);
				parser.setEncoding(HTML_CHARSET);
			} else {
				try {
					HttpClient client = new HttpClient();
					GetMethod getHTML = new GetMethod(resource);
					client.executeMethod(getHTML);
					html = getHTML.getResponseBodyAsString();
					getHTML.releaseConnection();
					// Swaps each inline script of the form c(digits) for a "<tr>" tag before
					// parsing.
					html = html.replaceAll("<script>c\\(\\d*\\);</script>", "<tr>");
					html = new String(html.getBytes("ISO8859-1"), HTML_CHARSET);
					parser = Parser.createParser(html, HTML_CHARSET);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			// If the HTTP branch failed, parser is null here, and the NullPointerException is
			// caught below, so null is returned.
			list = parser.parse(null);

			// Marking happens after the whole page is parsed. If an exception is thrown part way,
			// the list is still returned with the ids given so far.
			SimpleNodeIterator it = list.elements();
			Node node = null;
			NodeList children = null;
			while (it.hasMoreNodes()) {
				node = it.nextNode();
				children = node.getChildren();
				if (children != null) {
					SimpleNodeIterator itChild = children.elements();
					Node child = null;
					while (itChild.hasMoreNodes()) {
						child = itChild.nextNode();
						markContent(child);
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Serializes an already marked list through outputNode; a null list gives "", not null.
	 */
	public static String getMarkedHtmlFromNodeList(NodeList list) {
		if (list == null) {
			return "";
		}

		String ret = null;

		StringBuffer retBuff = new StringBuffer();
		SimpleNodeIterator it;
		Node node = null;

		it = list.elements();
		while (it.hasMoreNodes()) {
			node = it.nextNode();
			// 在body标签中插入脚本
			outputNode(node, retBuff);
		}

		ret = retBuff.toString();
		return ret;
	}

	/**
	 * Parses and marks like getMarkedNodeList, but without the special fetch, and returns the
	 * serialized page, or null if parsing throws.
	 */
	public static String getMarkedHtml(String resource) {
		String ret = null;

		StringBuffer retBuff = new StringBuffer();
		SimpleNodeIterator it = null;
		Node node = null;

		Parser parser = null;

		try {
			parser = new Parser(resource);
			parser.setEncoding(HTML_CHARSET);

			NodeList list = parser.parse(null);

			it = list.elements();
			NodeList children = null;
			while (it.hasMoreNodes()) {
				node = it.nextNode();
				children = node.getChildren();
				if (children != null) {
					SimpleNodeIterator itChild = children.elements();
					Node child = null;
					while (itChild.hasMoreNodes()) {
						child = itChild.nextNode();
						markContent(child);
					}
				}
			}

			// A second pass is needed because every node must have its id before any of it is
			// written out.
			it = list.elements();
			while (it.hasMoreNodes()) {
				node = it.nextNode();
				// 在body标签中插入脚本
				outputNode(node, retBuff);
			}

			ret = retBuff.toString();

		} catch (ParserException e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * Writes the node and its subtree into retBuff. Only Tag and Text nodes produce text, but the
	 * children of every node are still visited. The body gets its handlers before its text is
	 * taken, so they appear in the output.
	 */
	protected static void outputNode(Node node, StringBuffer retBuff) {
		if (node == null) {
			return;
		}

		if (node instanceof Tag) {
			// add eventlisteners in body tag
			if ("body".equalsIgnoreCase(((Tag) node).getTagName())) {
				((Tag) node).setAttribute("onMouseMove", "lqmouseMove();");
				((Tag) node).setAttribute("onMouseOut", "lqmouseOut();");
				((Tag) node).setAttribute("onClick", "lqmouseClick();");
				((Tag) node).setAttribute("onKeyPress", "lqKeyPressed();");
				((Tag) node).setAttribute("onLoad", "lqonLoad();");
			}

			// getText holds the tag name with its attributes, so the ids and handlers set earlier
			// are written here.
			retBuff.append("<" + node.getText() + ">");

			if ("body".equalsIgnoreCase(((Tag) node).getTagName())) {
				// The content file goes right after the opening body tag, ahead of the page's own
				// body content.
				retBuff.append(getScript(CONTENT_FILE));
			}

		} else if (node instanceof Text) {
			retBuff.append(node.getText());
		}

		// The head's scripts are written after its children, so they land just before the closing
		// head tag.
		NodeList children = node.getChildren();
		if (children != null) {

			SimpleNodeIterator it = children.elements();
			Node child = null;
			while (it.hasMoreNodes()) {
				child = it.nextNode();
				outputNode(child, retBuff);
			}
		}

		if (node instanceof Tag) {
			if ("head".equalsIgnoreCase(((Tag) node).getTagName())) {

				String scriptProperties = getScript(SCRIPT_PROPERTIES_FILE + "_"
						+ Locale.getDefault());
				// getScript returns "" for a missing file, so with default locale zh_CN a missing
				// "config/script.properties_zh_CN" falls back to the plain properties file.
				if (scriptProperties == null || "".equals(scriptProperties)) {
					scriptProperties = getScript(SCRIPT_PROPERTIES_FILE);
				}

				if (scriptProperties != null) {
					retBuff.append(scriptProperties);
				}
				retBuff.append(getScript(SCRIPT_FILE));
			}
			// Every tag gets a closing tag after its children, whether or not the source had one.
			retBuff.append("</" + ((Tag) node).getTagName() + ">");
		}
	}

	/**
	 * Same walk as the two-argument outputNode, sent to Logger piece by piece, with no handlers or
	 * scripts added.
	 */
	public static void outputNode(Node node) {
		if (node == null) {
			return;
		}

		if (node instanceof Tag) {
			Logger.log("<" + node.getText() + ">");
		} else if (node instanceof Text) {
			Logger.log(node.getText());
		}

		NodeList children = node.getChildren();
		if (children != null) {
			SimpleNodeIterator it = children.elements();
			Node child = null;
			while (it.hasMoreNodes()) {
				child = it.nextNode();
				outputNode(child);
			}
		}

		if (node instanceof Tag) {
			Logger.log("</" + ((Tag) node).getTagName() + ">");
		}
	}

	/**
	 * Builds a short signature: the tag name plus the name of its first child tag, e.g. "<TR><TD>"
	 * for a row whose first tag child is a cell. Text gives "<#text>", and other node kinds give
	 * "".
	 */
	public static String getNodeFeature(Node node) {
		String feature = "";
		if (node instanceof Tag) {
			Tag tag = (Tag) node;

			feature = "<" + tag.getTagName() + ">";

			NodeList children = tag.getChildren();
			if (children != null) {

				SimpleNodeIterator it = children.elements();
				Node child = null;
				while (it.hasMoreNodes()) {
					child = it.nextNode();
					if (child instanceof Tag) {
						feature += "<" + ((Tag) child).getTagName() + ">";
						break;
					}
				}
			}
		} else if (node instanceof Text) {
			feature = "<#text>";
		}

		return feature;
	}

	/**
	 * True when two non-blank children in a row share a getNodeFeature signature; a node with
	 * fewer than two children gives false.
	 */
	public static boolean hasSimiliarChildren(Node node) {
		boolean ret = false;

		NodeList children = node.getChildren();
		if (children == null || children.size() < 2) {
			return ret;
		}

		SimpleNodeIterator itChild = children.elements();
		// The first child is taken as the starting point even when it is blank, since the blank
		// check only applies from the second child on.
		Node childPrev = itChild.nextNode();
		Node childCurr = null;
		while (itChild.hasMoreNodes()) {
			childCurr = itChild.nextNode();
			// Blank text is skipped without updating childPrev, so children [td, whitespace, td]
			// compare td with td and give true.
			if ("".equals(childCurr.getText().trim())) {
				if (Util.DEBUG)
					Logger.log("get null node:" + childCurr.getText());
				continue;
			}

			if (getNodeFeature(childCurr).equalsIgnoreCase(getNodeFeature(childPrev))) {
				ret = true;
				if (Util.DEBUG) {
					Logger.log("node have similiar children:" + node.getText());
					Logger.log("node child feature:" + getNodeFeature(childCurr));
				}
				break;
			}
			childPrev = childCurr;
		}

		return ret;

	}

	/**
	 * Sets id "ice_N" on every tag in the subtree except body, replacing any id already there, and
	 * still descends into body's children.
	 */
	protected static void markContent(Node node) {
		if (node instanceof Tag && !"body".equalsIgnoreCase(((Tag) node).getTagName())) {
			((Tag) node).setAttribute("id", "ice_" + contentTagNum);
			contentTagNum++;
		}
		if (node instanceof Tag && "body".equalsIgnoreCase(((Tag) node).getTagName())) {
		}

		NodeList children = node.getChildren();
		if (children != null) {
			SimpleNodeIterator itChild = children.elements();
			Node child = null;
			while (itChild.hasMoreNodes()) {
				child = itChild.nextNode();
				markContent(child);
			}
		}

	}

	/**
	 * Unlike markContent, skips the node itself and gives each descendant tag handlers that pass
	 * its own id; e.g. with the counter at 5 the first child gets id ice_5 and onClick
	 * lqmouseClick("ice_5");.
	 */
	public static void markChildNode(Node node) {
		NodeList children = node.getChildren();
		if (children != null) {
			SimpleNodeIterator itChild = children.elements();
			Node child = null;
			while (itChild.hasMoreNodes()) {
				child = itChild.nextNode();
				if (child instanceof Tag) {
					((Tag) child).setAttribute("id", "ice_" + contentTagNum);
					((Tag) child).setAttribute("onMouseMove", "lqmouseMove(\"ice_" + contentTagNum + "\");");
					((Tag) child).setAttribute("onMouseOut", "lqmouseOut(\"ice_" + contentTagNum + "\");");
					((Tag) child).setAttribute("onClick", "lqmouseClick(\"ice_" + contentTagNum + "\");");
					// The counter moves on before the recursion, so a parent's id is always lower
					// than its descendants' ids.
					contentTagNum++;

					markChildNode(child);
				}
			}

		}

	}

	/**
	 * Removes the three mouse handlers from the tag and all tags under it. onKeyPress and onLoad
	 * set on body by outputNode stay.
	 */
	protected static void cleanMouseAction(Node node) {
		if (node instanceof Tag) {
			((Tag) node).removeAttribute("onMouseMove");
			((Tag) node).removeAttribute("onMouseOut");
			((Tag) node).removeAttribute("onClick");

			NodeList children = node.getChildren();
			if (children != null) {
				SimpleNodeIterator itChild = children.elements();
				Node child = null;
				while (itChild.hasMoreNodes()) {
					child = itChild.nextNode();
					cleanMouseAction(child);
				}
			}
		}

	}

	/**
	 * Applies the single-node version to each top-level node in turn.
	 */
	public static void cleanMouseAction(NodeList list) {
		SimpleNodeIterator it = list.elements();
		Node node = null;
		while (it.hasMoreNodes()) {
			node = it.nextNode();

			cleanMouseAction(node);
		}
	}

	/**
	 * Depth-first search of the whole tree: a node is added before the matches among its children,
	 * so results come in document order.
	 */
	public static NodeList findNodes(NodeList list, NodeFilter filter) {

		NodeList result = new NodeList();
		SimpleNodeIterator it = list.elements();
		Node node = null;
		while (it.hasMoreNodes()) {
			node = it.nextNode();
			if (filter.accept(node)) {
				result.add(node);
			}
			if (node.getChildren() != null) {
				// NodeList.add(NodeList) copies in the nested matches one by one, so the result is
				// flat.
				result.add(findNodes(node.getChildren(), filter));
			}
		}

		return result;
	}

	/**
	 * Matches tags carrying the named attribute with the given value, e.g. ROW_FLAG with "true",
	 * at any depth.
	 */
	public static NodeList findNodesByAttribute(NodeList list, String name, String value) {
		HasAttributeFilter filter = new HasAttributeFilter();
		filter.setAttributeName(name);
		filter.setAttributeValue(value);
		return findNodes(list, filter);
	}

	public static NodeList findNodesByTagName(NodeList list, String name) {
		TagNameFilter filter = new TagNameFilter(name);
		return findNodes(list, filter);
	}

	/**
	 * Reads the whole file, adding "\n" after each line. Any failure, such as a missing file, is
	 * printed and gives "" rather than null.
	 */
	protected static String getScript(String fileName) {

		String ret = "";

		try {
			BufferedReader in = new BufferedReader(new FileReader(fileName));

			String line = null;
			while ((line = in.readLine()) != null) {
				ret += line + "\n";
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (Util.DEBUG) {
			Logger.log("get script:" + ret);
		}
		return ret;
	}

	/**
	 * Serializes a template with only its flag attributes kept; text nodes are dropped.
	 */
	public static void outputTemplateNodeList(NodeList list, StringBuffer retBuff) {
		SimpleNodeIterator it;
		Node node = null;

		it = list.elements();
		while (it.hasMoreNodes()) {
			node = it.nextNode();
			outputTemplateNode(node, retBuff);
		}
	}

	public static void outputTemplateNode(Node node, StringBuffer retBuff) {
		if (node == null) {
			return;
		}

		if (node instanceof Tag) {

			Tag tag = (Tag) node;
			// Flags are written in the form name=true. Row and field flags are written only on
			// tags whose content flag is "true".
			if (!tag.isEndTag()) {
				retBuff.append("<" + tag.getTagName());
				if ("true".equalsIgnoreCase(tag.getAttribute(CONTENT_FLAG))) {
					retBuff.append(" " + CONTENT_FLAG + "=true");
					if ("true".equalsIgnoreCase(tag.getAttribute(ROW_FLAG))) {
						retBuff.append(" " + ROW_FLAG + "=true");
					}
					for (int i = 0; i < FIELD_FLAG_NAMES.length; i++) {
						if ("true".equalsIgnoreCase(tag.getAttribute(FIELD_FLAG_NAMES[i]))) {
							retBuff.append(" " + FIELD_FLAG_NAMES[i] + "=true");
						}

					}
				}
				if ("true".equalsIgnoreCase(tag.getAttribute(OPTIONAL_FLAG))) {
					retBuff.append(" " + OPTIONAL_FLAG + "=true");
				}
				retBuff.append(" >");
			} else {
				if (Util.DEBUG) {
					Logger.log("find end tag");
				}
			}
		}

		NodeList children = node.getChildren();
		if (children != null) {
			SimpleNodeIterator it = children.elements();
			Node child = null;
			while (it.hasMoreNodes()) {
				child = it.nextNode();
				outputTemplateNode(child, retBuff);
			}
		}

		if (node instanceof Tag) {

			Tag tag = (Tag) node;
			// A closing tag is written only for an end tag or a tag with its own separate end tag,
			// so unclosed tags stay open.
			if (tag.isEndTag() || (tag.getEndTag() != null && !tag.equals(tag.getEndTag()))) {
				retBuff.append("</" + ((Tag) node).getTagName() + ">" + "\n");
			} else {
				if (Util.DEBUG) {
					Logger.log("find only begin tag");
				}
			}
		}

	}

	/**
	 * Returns a Vector of HashMaps, one per extracted row, or null if the page or the template
	 * cannot be parsed. If the page parse fails, the template is never parsed.
	 */
	public static Vector extractContent(String resource, String template) {
		NodeList resourceNodes = null;
		NodeList templateNodes = null;
		Parser parser = null;
		String html = null;
		Vector result = null;

		try {
			if (resource == null || resource.indexOf("post.baidu.com") < 0) {
				parser = new Parser(resource);
				parser.setEncoding(HTML_CHARSET);
			} else {
				// post.baidu.com 的页面需要特殊处理
				try {
					HttpClient client = new HttpClient();
					GetMethod getHTML = new GetMethod(resource);
					client.executeMethod(getHTML);
					html = getHTML.getResponseBodyAsString();
					getHTML.releaseConnection();
					html = html.replaceAll("<script>c\\(\\d*\\);</script>", "<tr>");
					// The body is first decoded as ISO8859-1 and the bytes are then decoded again
					// as gb2312. This assumes no charset came with the response, so each byte
					// mapped to one char. getMarkedNodeList does the same.
					html = new String(html.getBytes("ISO8859-1"), HTML_CHARSET);
					parser = Parser.createParser(html, HTML_CHARSET);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// If the special fetch failed, parser is null and the exception is caught below, so
			// templateNodes stays null.
			resourceNodes = parser.parse(null);

			// The template is parsed without setting an encoding, unlike the page.
			parser = new Parser(template);
			templateNodes = parser.parse(null);

		} catch (Exception e) {
			e.printStackTrace();
		}

		// extract content by xpath
		if (templateNodes != null)
			result = extractContentByXPath(resourceNodes, templateNodes);

		return result;
	}

	/**
	 * Only the first row-flagged template tag is used, both for the path and as the pattern for
	 * every row.
	 */
	public static Vector extractContentByXPath(NodeList resourceNodes, NodeList templateNodes) {
		Vector results = new Vector();
		// 找到模版中的行标签
		NodeList rowTemplateTags = findNodesByAttribute(templateNodes, ROW_FLAG, "true");
		// No row tag in the template gives an empty result, not null.
		if (rowTemplateTags == null || rowTemplateTags.size() == 0) {
			return results;
		}

		// 获取模版行标签的XPath路径
		Vector xpath = getXPathFromTag((Tag) rowTemplateTags.elementAt(0));

		// 根据XPath得到resource中的所有行
		NodeList rows = findAllSimiliarTags(resourceNodes, xpath);
		// findAllSimiliarTags returns null for an empty page or path, which is treated here as no
		// rows.
		if (rows == null) {
			return results;
		}

		HashMap valuesInRow = null;
		for (int i = 0; i < rows.size(); i++) {
			if (Util.DEBUG) {
				Logger.log("get row:" + rows.elementAt(i).toHtml());
			}
			valuesInRow = new HashMap();
			// Each row gets its own map; rows where no field was found are left out of the result.
			extractContentFromRow((Tag) rows.elementAt(i), (Tag) rowTemplateTags.elementAt(0), valuesInRow);
			if (valuesInRow.size() != 0) {
				results.add(valuesInRow);
			}
		}

		return results;
	}

	/**
	 * Older path: walks top-level tags of page and template in pairs. It stops at the first name
	 * mismatch and returns at the first matched content tag.
	 */
	public static Vector extractContent(NodeList resourceNodes, NodeList templateNodes) {
		Vector results = new Vector();

		SimpleNodeIterator it = resourceNodes.elements();
		SimpleNodeIterator itTemplate = templateNodes.elements();

		Node node = null;
		Tag tag = null;
		Node nodeTemplate = null;
		Tag tagTemplate = null;
		while (it.hasMoreNodes() && itTemplate.hasMoreNodes()) {
			// find tag node
			while (!((node = it.nextNode()) instanceof Tag) && it.hasMoreNodes()) {
				;
			}
			// Reached when the list ends with non-tags; the pairing stops there.
			if (!(node instanceof Tag)) {
				break;
			}
			tag = (Tag) node;

			// find tag node
			while (!((nodeTemplate = itTemplate.nextNode()) instanceof Tag) && itTemplate.hasMoreNodes()) {
				;
			}
			if (!(nodeTemplate instanceof Tag)) {
				break;
			}
			tagTemplate = (Tag) nodeTemplate;

			// compare two tags
			if (tagTemplate.getTagName().equalsIgnoreCase(tag.getTagName())) {
				if ("true".equalsIgnoreCase(tagTemplate.getAttribute(CONTENT_FLAG))) {
					// A content tag without a row flag only narrows the search: both sides'
					// children are compared next, and that result is returned.
					if (tagTemplate.getAttribute(ROW_FLAG) == null) {
						return extractContent(tag.getChildren(), tagTemplate.getChildren());
					}

					// row content
					if (Util.DEBUG) {
						Logger.log("find table:" + tag.toHtml());
					}

					Vector xpath = getXPathFromTag(tagTemplate);

					// get rows
					NodeList rows = findAllSimiliarTags(resourceNodes, xpath);

					// get row template tag
					NodeList rowTemplate = findNodesByAttribute(tagTemplate.getParent().getChildren(), ROW_FLAG,
							"true");

					// The row pattern is the first row-flagged tag anywhere under the content
					// tag's parent.
					HashMap valuesInRow = null;
					for (int i = 0; i < rows.size(); i++) {
						if (Util.DEBUG) {
							Logger.log("get row:" + rows.elementAt(i).toHtml());
						}
						valuesInRow = new HashMap();
						extractContentFromRow((Tag) rows.elementAt(i), (Tag) rowTemplate.elementAt(0), valuesInRow);
						if (valuesInRow.size() != 0) {
							results.add(valuesInRow);
						}
					}

					return results;
				}
			} else {
				if (Util.DEBUG) {
					Logger.log("fail to match tag, return");
					Logger.log("Template tag:" + tagTemplate.getText());
					Logger.log("Resource tag:" + tag.getText());
				}
				break;
			}
		}

		return results;
	}

	/**
	 * Pairs children of resource and template by tag and returns the resource tag matched with the
	 * first content-flagged template tag, plus every tag sibling after it.
	 */
	public static Vector extractRows(Tag resource, Tag template) {
		NodeList children = resource.getChildren();
		NodeList templateChildren = template.getChildren();
		SimpleNodeIterator it = children.elements();
		SimpleNodeIterator itTemplate = templateChildren.elements();
		Vector result = new Vector();
		Node node = null;
		Tag tag = null;
		Node nodeTemplate = null;
		Tag tagTemplate = null;
		while (it.hasMoreNodes() && itTemplate.hasMoreNodes()) {
			// find tag node
			while (!((node = it.nextNode()) instanceof Tag) && it.hasMoreNodes()) {
				;
			}
			if (!(node instanceof Tag)) {
				break;
			}
			tag = (Tag) node;

			// find tag node
			while (!((nodeTemplate = itTemplate.nextNode()) instanceof Tag) && itTemplate.hasMoreNodes()) {
				;
			}
			if (!(nodeTemplate instanceof Tag)) {
				break;
			}
			tagTemplate = (Tag) nodeTemplate;

			// if find first content
			if ("true".equalsIgnoreCase(tagTemplate.getAttribute(CONTENT_FLAG))) {
				result.add(tag);
				// add all the rows
				while (it.hasMoreNodes()) {
					node = it.nextNode();
					if (node instanceof Tag) {
						result.add(node);
					}
				}
				break;
			}
		}
		return result;
	}

	/**
	 * Fills result by walking the children of a resource row and its template side by side,
	 * descending where both have children. The template iterator only moves forward, so tags must
	 * appear in the same order as in the template.
	 */
	public static void extractContentFromRow(Tag resource, Tag template, HashMap result) {
		NodeList children = resource.getChildren();
		NodeList templateChildren = template.getChildren();
		// If either side has no children, only the flags on the tag itself can apply.
		if (children == null || templateChildren == null) {
			extractContentFromTag(resource, template, result);
			return;
		}

		SimpleNodeIterator it = children.elements();
		SimpleNodeIterator itTemplate = templateChildren.elements();
		boolean foundMatch = false;

		// get fields marked on the row tag itself
		extractContentFromTag(resource, template, result);

		Node node = null;
		Tag tag = null;
		Node nodeTemplate = null;
		Tag tagTemplate = null;
		// For each resource tag, template tags are consumed until one has the same name.
		while (it.hasMoreNodes() && itTemplate.hasMoreNodes()) {
			// find tag node
			while (!((node = it.nextNode()) instanceof Tag) && it.hasMoreNodes()) {
				;
			}
			if (!(node instanceof Tag)) {
				break;
			}
			tag = (Tag) node;

			foundMatch = false;
			// A mismatching optional template tag is passed over, letting the resource omit it. A
			// mismatching required tag is consumed, and the next resource tag is tried against the
			// template tag after it.
			while (!foundMatch && itTemplate.hasMoreNodes()) {
				// find tag node
				while (!((nodeTemplate = itTemplate.nextNode()) instanceof Tag)
						&& itTemplate.hasMoreNodes()) {
					;
				}
				// Running out of template tags ends the search for this resource tag.
				if (nodeTemplate instanceof Tag)
					tagTemplate = (Tag) nodeTemplate;
				else
					break;

				// compare two tags
				if (tag.getTagName().equalsIgnoreCase(tagTemplate.getTagName())) {
					extractContentFromTag(tag, tagTemplate, result);
					if (tag.getChildren() != null && tagTemplate.getChildren() != null) {
						// if have a child
						extractContentFromRow(tag, tagTemplate, result);
					}
					// end while
					foundMatch = true;
				} else if (!"true".equalsIgnoreCase(tagTemplate.getAttribute(HTMLUtil.OPTIONAL_FLAG))) {
					// not matched and not optional: move on to the next resource tag
					foundMatch = true;
				}

			}
		}

	}

	/**
	 * Writes a value for each field flag set to "true" on the template tag; a later match for the
	 * same field replaces the earlier one in the map.
	 */
	public static void extractContentFromTag(Tag resource, Tag template, HashMap result) {
		for (int i = 0; i < FIELD_FLAG_NAMES.length; i++) {
			if ("true".equalsIgnoreCase(template.getAttribute(FIELD_FLAG_NAMES[i]))) {
				if (FIELD_SUBJECT.equalsIgnoreCase(FIELD_NAMES[i])) {
					// Subject and time take the plain text; description takes the tag's HTML.
					result.put(FIELD_NAMES[i], resource.toPlainTextString());
				} else if (FIELD_LINK.equalsIgnoreCase(FIELD_NAMES[i])) {
					// A link field takes the href only from an A tag; any other tag gives its full
					// HTML instead.
					if ("A".equalsIgnoreCase(resource.getTagName())) {
						String link = resource.getAttribute("href");
						result.put(FIELD_NAMES[i], link);
					} else {
						result.put(FIELD_NAMES[i], resource.toHtml());
					}
				} else if (FIELD_TIME.equalsIgnoreCase(FIELD_NAMES[i])) {
					result.put(FIELD_NAMES[i], resource.toPlainTextString());
				} else {
					result.put(FIELD_NAMES[i], resource.toHtml());
				}

				if (Util.DEBUG) {
					Logger.log("find " + FIELD_NAMES[i] + ":" + resource.toHtml());
				}
			}
		}

	}

	/**
	 * Builds a path from the tag up to the root as [tag name, count of earlier siblings with the
	 * same name] pairs. For a third tr in a tbody in a first table, the path is ["TR",2],
	 * ["TBODY",0], ["TABLE",0], with the root last.
	 */
	public static Vector getXPathFromTag(Tag tag) {
		Vector result = new Vector();
		Object[] xpathNode = null;
		int posInParent = 0;
		Node preNode = null;

		while (tag != null) {
			xpathNode = new Object[2];
			xpathNode[0] = tag.getTagName();

			posInParent = 0;
			preNode = tag.getPreviousSibling();
			// Only siblings with the same tag name, compared ignoring case, count toward the
			// position.
			while (preNode != null) {
				if (preNode instanceof Tag && tag.getTagName().equalsIgnoreCase(((Tag) preNode).getTagName())) {
					posInParent++;
				}
				preNode = preNode.getPreviousSibling();
			}

			xpathNode[1] = new Integer(posInParent);

			result.add(xpathNode);

			// getParent is cast to Tag, so the walk stops at a top-level node, whose parent is
			// null.
			tag = (Tag) tag.getParent();
		}

		return result;
	}

	/**
	 * Follows the path from its root end down. At each level, all same-name tags at or after the
	 * recorded position are used, so similar rows after the template row are also found.
	 */
	public static NodeList findAllSimiliarTags(NodeList source, Vector xpath) {
		// This returns null, not an empty list, when the source or the xpath is empty.
		if (source == null || source.size() == 0 || xpath == null || xpath.size() == 0) {
			return null;
		}
		if (Util.DEBUG) {
			Logger.log("xpath size:" + xpath.size());
		}
		if (Util.DEBUG) {
			for (int i = 0; i < xpath.size(); i++) {
				Logger.log(((Object[]) xpath.get(i))[0] + ":" + ((Object[]) xpath.get(i))[1]);
			}
			Logger.log(source.toHtml());
		}
		NodeList result = new NodeList();

		// The last entry is the root-most step; each recursive call removes it from a cloned copy.
		Object[] xpathNode = (Object[]) xpath.get(xpath.size() - 1);
		Node node = null;

		// E.g. a template row at position 1 under its parent skips the first matching row, such as
		// a header, and takes rows 1, 2, ... from each matching parent.
		int beginPos = ((Integer) xpathNode[1]).intValue();
		int currentPos = 0;

		for (int i = 0; i < source.size(); i++) {
			node = source.elementAt(i);
			// The name is compared exactly here, unlike the position count in getXPathFromTag,
			// which ignores case.
			if (node instanceof Tag && ((Tag) node).getTagName().equals(xpathNode[0])) {
				// node found
				if (currentPos >= beginPos) {

					if (xpath.size() <= 1) {// reach root Tag
						result.add(node);
					} else if (node.getChildren() != null && node.getChildren().size() != 0) {
						// The path is cloned so the caller's path stays whole for the remaining
						// siblings.
						Vector xpathNew = (Vector) xpath.clone();
						xpathNew.removeElementAt(xpathNew.size() - 1);
						NodeList tags = findAllSimiliarTags(node.getChildren(), xpathNew);
						if (tags != null) {
							// Matches from every qualifying branch are merged into one flat list.
							result.add(tags);
						}
					}
				}
				currentPos++;
			}
		}

		return result;
	}

	/**
	 * Fetches the page body as a string, or returns null for a null URL or when the request
	 * throws.
	 */
	public static String getHTML(String urlStr) {
		String result = null;
		try {
			if (urlStr != null) {

				try {
					HttpClient client = new HttpClient();
					GetMethod getHTML = new GetMethod(urlStr);
					client.executeMethod(getHTML);

					result = getHTML.getResponseBodyAsString();

					// A body that came without a charset was read as ISO8859-1, one char a byte,
					// and is decoded again as gb2312; one with a charset was read in it.
					Header type = getHTML.getResponseHeader("Content-Type");
					if (type == null || type.getValue().toLowerCase().indexOf("charset") < 0) {
						result = new String(result.getBytes("ISO8859-1"), HTML_CHARSET);
					}

					// The charset reported by HttpClient is printed to standard output and not
					// used further.
					System.out.println("charset:" + getHTML.getResponseCharSet());
					getHTML.releaseConnection();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}
}
