/*
 * Parses a nested layout string into a tree of elements. At each level, tokens are separated by
 * commas outside parentheses, and braces after a token hold that token's children.
 * fromLayoutString takes the text before the first brace, splits it with parseElement, parses the
 * braced text from parseChild recursively, and carries on after the comma that follows the closing
 * brace.
 */
package com.velderex.mobile.imageeditor;

import java.util.List;
import java.util.Vector;

public class CustomFrameElement {

    public List<CustomFrameElement> getChilds() {
        return childs;
    }

    private List<CustomFrameElement> childs;

    public String getContainer() {
        return container;
    }

    private String container;

    /**
     * Returns the text before the first '{'. If there is no brace, or it is the first character,
     * the whole string is returned. Example: "a,b{c}" gives "a,b".
     */
    private static String parseContainer(String substring) {
        int position = substring.indexOf("{");

        if (position <= 0 ) {
            return substring;
        }

        return substring.substring(0, position);
    }

    /**
     * Tracks brace depth and returns the text inside the first balanced pair, or null if it never
     * closes. Example: "{x{y},z},w" gives "x{y},z".
     */
    public static String parseChild(String subString) {
        int i = 0;
        int stack = 0;
        int begin = 0;
        String strChild = null;

        while(i < subString.length()) {
            char ch = subString.charAt(i);

            if (ch == '{') {
                if (stack == 0)
                    begin = i;

                stack++;
            } else if(ch == '}') {
                stack--;

                if (stack == 0) {
                    strChild = subString.substring(begin + 1, i);
                    break;
                }
            }
            i++;
        }

        return strChild;
    }

    /**
     * Splits only at commas outside parentheses: "a(1,2),b" gives "a(1,2)" and "b". The final
     * segment is always added, even when empty.
     */
    public static String[] parseElement(String element) {
        int i = 0;
        int stack = 0;
        int position = 0;
        List<String> elements = new Vector<>();

        while (i < element.length()) {
            char ch = element.charAt(i);

            if (ch == '(') {
                stack++;
            } else if(ch == ')') {
                stack--;
            } else if(ch == ',' && stack == 0) {
                String subStr = element.substring(position, i);
                elements.add(subStr);
                position = i + 1;
            }
            i++;
        }

        elements.add(element.substring(position));
        String[] arrElements = elements.toArray(new String[0]);

        return arrElements;
    }

    public static List<CustomFrameElement> fromLayoutString(int row, String layoutString) {
        String subString = layoutString;

        List<CustomFrameElement> elementList = new Vector<>();
        boolean hasElement = false;

        do {
            String strContainer = null;
            String strChild = null;

            strContainer = parseContainer(subString);
            subString = subString.substring(strContainer.length());
            strChild = parseChild(subString);

            String[] segments = strContainer.split(",");
            segments = parseElement(strContainer);

            CustomFrameElement itemElement = null;

            // Empty tokens are skipped. itemElement ends up as the last non-empty token, and that
            // token receives the braced children.
            for (String token : segments) {
                if (!token.equals("")) {
                    itemElement = new CustomFrameElement();
                    itemElement.container = token;
                    elementList.add(itemElement);
                    hasElement = true;
                }
            }

            if (strChild != null) {
                itemElement.childs = fromLayoutString(row + 1, strChild);

                // Parsing stops if the braced block was the rest of the string. Otherwise it
                // resumes at the next comma. Example: "a{b},c" leaves ",c", whose empty first
                // token is skipped and which then yields "c".
                if (("{" + strChild + "}").length() == subString.length()) {
                    hasElement = false;
                }
                else {
                    subString = subString.substring(subString.indexOf(",", ("{" + strChild + "}").length()));
                    hasElement = true;
                }
            } else {
                hasElement = false;
            }
        } while(hasElement);

        return elementList;
    }
}
