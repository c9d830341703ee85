/*
 * Splits comma-separated text into rows of string fields, one row per line, and allows
 * double-quoted fields that contain commas. parseLine walks the characters with an in-quotes flag
 * and a text buffer. Both parse methods pass each line to it. The stream version logs and drops
 * lines that fail, while the string version keeps their null result.
 */
package com.obnomex.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Vector;

public class CSVUtil {
	
	public static List<String[]> parse(InputStream input, String charset) throws IOException {
		BufferedReader br = new BufferedReader(new InputStreamReader(input, charset));
		String line;
		String[] fields;
		Vector<String[]> ret = new Vector<String[]>();
		
		line = br.readLine();
		while (line != null) {
			fields = parseLine(line);
			
			if (fields != null) {
				ret.add(fields);
				
			} else {
				System.err.println("[CSVUtil]Failed to parse line: "+line);
			}
			
			line = br.readLine();
		}
		return ret;
	}
	
	public static String[] parseLine(String line) {
		try {
			char c;
			Vector<String> fields = new Vector<String>();
			StringBuilder sb = new StringBuilder();
			boolean textInQuotes = false;

			for (int i=0;i<line.length();i++) {
				c = line.charAt(i);
				if (!textInQuotes) {
					if (c == ',') {
						//separator
						if (sb.length() > 0) {
							fields.add(sb.toString());
							sb.setLength(0);
						} else {
							if (i==0 || line.charAt(i-1)==',') {
								fields.add("");
							}
						}
						
					} else if (c == '\"') {
						//starting quote
						textInQuotes = true;
						
					} else {
						//text
						sb.append(c);
					}
					
				} else {
					if (c == '\"') {
						// Inside quotes, a quote right after a backslash replaces that backslash,
						// so \" becomes a literal quote; a doubled quote also yields one quote.
						if (sb.length() > 0 && sb.charAt(sb.length()-1)=='\\') {
							//replaced character
							sb.setCharAt(sb.length()-1, c);
							
						} else {
							if (i<line.length()-1 && line.charAt(i+1)=='\"') {
								//special case: double quotes
								sb.append(c);
								i++;
								
							} else {
								//closing quote
								textInQuotes = false;
								fields.add(sb.toString());
								sb.setLength(0);
							}
						}
						
					} else {
						//text
						sb.append(c);
					}
				}
			}
			
			// The last field is added unless the line ended on a closing quote, which already
			// added it. So "a," gives a and "", an empty line gives one empty field, and an
			// unterminated quote keeps its text as the last field.
			if (textInQuotes || !line.endsWith("\"")) {
				fields.add(sb.toString());
			}
			sb.setLength(0);
			String[] result = new String[fields.size()];
			fields.copyInto(result);
			
			return result;
			
		} catch (Throwable tr) {
			return null;
		}
	}

	public static List<String[]> parse(String input) {
		Vector<String[]> ret = new Vector<String[]>();

		// Splits at line breaks, where a run of consecutive \n characters counts as a single
		// break.
		String[] lines = input.split("[\r]*?[\n]+");
		for (int i=0;i<lines.length;i++) {
			ret.add(parseLine(lines[i]));
		}

		return ret;
	}
}
