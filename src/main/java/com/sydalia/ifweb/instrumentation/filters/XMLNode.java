/*
 * Reads an XML file into an in-memory element tree with a SAX parser, and prints such a tree back
 * as tab-indented markup. parseXML gives a SaxHandler an untagged root node. The handler keeps a
 * stack of open nodes and adds each new element as a child of the node on top. Character data is
 * gathered into one buffer, which becomes an element's text only when that element has no child
 * elements. walkTree then prints each node recursively, escaping attribute values and text through
 * InstanceContext.escapeHtml.
 */
package com.sydalia.ifweb.instrumentation.filters;

import java.io.File;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLNode {
   public String tagName;
   public ArrayList children;
   public Map attributes;
   public String text = "";

   public XMLNode() {
   }

   public XMLNode(String elemName) {
      tagName = elemName;
   }

   public static XMLNode parseXML(String confFileName) throws Exception {
      XMLNode root = new XMLNode();
      SAXParserFactory spf = SAXParserFactory.newInstance();
      spf.setValidating(false);
      // do not resolve external entities from the parsed file
      spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      SAXParser sp = spf.newSAXParser();
      sp.parse(new File(confFileName), new SaxHandler(root));
      // The untagged root only holds the tree, so the document element is its first child; parse
      // errors propagate as exceptions.
      return (XMLNode)root.children.get(0);
   }

   public boolean hasChildren() {
      // The children list is created only by the first addChild, so null marks a leaf, and an
      // element holding only text counts as childless.
      return children != null;
   }

   public List getChildren() {
      // Leaves get the shared immutable empty list, so callers must not add to the result.
      return children == null ? Collections.EMPTY_LIST : children;
   }

   public String getName() {
      return tagName;
   }

   public String getText() {
      return text;
   }

   public String getAttributeValue(String attr) {
      // Returns null both when the element had no attributes and when this name is absent.
      return attributes == null ? null : (String)attributes.get(attr);
   }

   public XMLNode setText(String text) {
      this.text = text;
      return this;
   }

   public void addChild(XMLNode node) {
      if(children == null) {
         children = new ArrayList();
      }
      children.add(node);
   }

   public void setAttribute(String attrName, String attrValue) {
      if(attributes == null) {
         attributes = new LinkedHashMap();
      }
      attributes.put(attrName, attrValue);
   }

   public static void printXML(XMLNode root, Writer sw) {
      PrintWriter wr = new PrintWriter(sw);
      walkTree(root, wr, 0);
      wr.flush();
   }

   private XMLNode addChild(String tagName, Attributes attributes) {
      XMLNode node = new XMLNode(tagName);
      // Attributes are keyed by qualified name in a LinkedHashMap, so printing keeps document
      // order; an empty attribute set gives null, matching the lazy-map rule.
      node.attributes = convertToMap(attributes);
      addChild(node);
      return node;
   }

   private static Map convertToMap(Attributes attribs) {
      if(attribs == null) {
         return null;
      } else {
         int len = attribs.getLength();
         if(len == 0) {
            return null;
         } else {
            Map map = new LinkedHashMap();
            for(int i = 0; i < len; ++i) {
               map.put(attribs.getQName(i), attribs.getValue(i));
            }
            return map;
         }
      }
   }

   private static void walkTree(XMLNode node, PrintWriter out, int level) {
      for(int i = 0; i < level; ++i) {
         out.print("\t");
      }
      out.print("<" + node.tagName);
      if(node.attributes != null) {
         Iterator iterator = node.attributes.keySet().iterator();
         while(iterator.hasNext()) {
            String key = (String)iterator.next();
            out.print(" " + key + "=\"" + InstanceContext.escapeHtml((String)node.attributes.get(key)) + "\"");
         }
      }
      out.print(">");
      // A parent prints its children on their own lines and drops any text it holds; e.g.
      // <a><b>x</b></a> at level 0 prints "<a>", "\t<b>x</b>", "</a>".
      if(node.hasChildren()) {
         out.println();
         Iterator iterator = node.children.iterator();
         while(iterator.hasNext()) {
            XMLNode child = (XMLNode)iterator.next();
            walkTree(child, out, level + 1);
         }
         for(int i = 0; i < level; ++i) {
            out.print("\t");
         }
      } else {
         out.print(InstanceContext.escapeHtml(node.text));
      }
      out.println("</" + node.tagName + ">");
   }

   public static void main(String[] args) throws Exception {
      XMLNode root = parseXML("c:\\i3v9\\products\\www\\instances\\1106\\etc\\Instrument.xml");
      printXML(root, new OutputStreamWriter(System.out));
   }

   private static class SaxHandler extends DefaultHandler {
      private String tempVal;
      private Stack nodes;

      /**
       * The root goes on the stack first, so the top-level element attaches to it and peek always
       * has a node during parsing.
       */
      SaxHandler(XMLNode root) {
         nodes = new Stack();
         nodes.push(root);
      }

      public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
         // Clearing the buffer at each start keeps a leaf's buffer to its own text; text around
         // child elements is never stored, because endElement keeps it only for childless nodes.
         tempVal = "";
         XMLNode top = (XMLNode)nodes.peek();
         XMLNode child = top.addChild(qName, attributes);
         nodes.push(child);
      }

      public void characters(char[] ch, int start, int length) throws SAXException {
         // text of one element may arrive in several chunks
         tempVal = tempVal + new String(ch, start, length);
      }

      public void endElement(String uri, String localName, String qName) throws SAXException {
         XMLNode top = (XMLNode)nodes.peek();
         if(!top.hasChildren()) {
            // Trimming drops surrounding whitespace and line breaks, so "  hi\n" is stored as
            // "hi".
            top.setText(tempVal.trim());
         }
         // Popping after the text is set makes the parent the top again for the next sibling.
         nodes.pop();
      }
   }
}
