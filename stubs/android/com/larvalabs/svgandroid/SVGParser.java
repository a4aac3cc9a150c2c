// Stand-in for the svg-android library: draws the basic SVG shapes (rect, circle, polygon, polyline, path with M/L/H/V/Z) with their fill and stroke into a Picture.
package com.larvalabs.svgandroid;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SVGParser {

	private static final Pattern NUMBER = Pattern.compile("-?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?");
	private static final Pattern PATH_TOKEN = Pattern.compile("[MmLlHhVvZz]|-?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?");

	/**
	 * Any failure (unreadable resource, bad XML, no svg root) is thrown as a RuntimeException.
	 */
	public static SVG getSVGFromResource(Resources resources, int resId) {
		InputStream in = null;
		try {
			in = resources.openRawResource(resId);
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, null);
			Picture picture = new Picture();
			Canvas canvas = null;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event != XmlPullParser.START_TAG) {
					continue;
				}
				String tag = parser.getName();
				Map<String, String> attrs = readAttributes(parser);
				if (tag.equals("svg")) {
					float[] box = numbers(attrs.get("viewBox"));
					int width = (int) Math.ceil(size(attrs.get("width"), box.length == 4 ? box[2] : 0));
					int height = (int) Math.ceil(size(attrs.get("height"), box.length == 4 ? box[3] : 0));
					canvas = picture.beginRecording(width, height);
					if (box.length == 4 && box[2] > 0 && box[3] > 0) {
						canvas.scale(width / box[2], height / box[3]);
						canvas.translate(-box[0], -box[1]);
					}
				} else if (canvas != null) {
					Path path = shape(tag, attrs);
					if (path != null) {
						draw(canvas, path, attrs);
					}
				}
			}
			if (canvas == null) {
				throw new IllegalArgumentException("No svg element in resource " + resId);
			}
			picture.endRecording();
			return new SVG(picture);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			// Failures come out here as a plain RuntimeException, or as an
			// IllegalArgumentException from the checks above. svg-android instead throws its own
			// SVGParseException.
			throw new RuntimeException("SVG parse error in resource " + resId, e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception ignored) {
				}
			}
		}
	}

	/**
	 * Attributes, with the declarations of a style attribute taking their place.
	 */
	private static Map<String, String> readAttributes(XmlPullParser parser) {
		Map<String, String> attrs = new HashMap<String, String>();
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			attrs.put(parser.getAttributeName(i), parser.getAttributeValue(i).trim());
		}
		String style = attrs.get("style");
		if (style != null) {
			for (String declaration : style.split(";")) {
				int colon = declaration.indexOf(':');
				if (colon > 0) {
					attrs.put(declaration.substring(0, colon).trim(), declaration.substring(colon + 1).trim());
				}
			}
		}
		return attrs;
	}

	private static Path shape(String tag, Map<String, String> attrs) {
		Path path = new Path();
		if (tag.equals("rect")) {
			float x = size(attrs.get("x"), 0);
			float y = size(attrs.get("y"), 0);
			path.addRect(x, y, x + size(attrs.get("width"), 0), y + size(attrs.get("height"), 0), Path.Direction.CW);
		} else if (tag.equals("circle")) {
			path.addCircle(size(attrs.get("cx"), 0), size(attrs.get("cy"), 0), size(attrs.get("r"), 0), Path.Direction.CW);
		} else if (tag.equals("polygon") || tag.equals("polyline")) {
			float[] points = numbers(attrs.get("points"));
			for (int i = 0; i + 1 < points.length; i += 2) {
				if (i == 0) {
					path.moveTo(points[i], points[i + 1]);
				} else {
					path.lineTo(points[i], points[i + 1]);
				}
			}
			if (tag.equals("polygon")) {
				path.close();
			}
		} else if (tag.equals("path")) {
			readPathData(path, attrs.get("d"));
		} else {
			// Other elements, such as line, ellipse and text, draw nothing in this stub, while
			// svg-android also draws line and ellipse.
			return null;
		}
		return path;
	}

	/**
	 * Straight-line path data: M, L, H, V and Z, absolute (upper case) or relative (lower case).
	 */
	private static void readPathData(Path path, String data) {
		if (data == null) {
			return;
		}
		Matcher m = PATH_TOKEN.matcher(data);
		char command = 'M';
		float x = 0, y = 0, startX = 0, startY = 0;
		float[] args = new float[2];
		int count = 0;
		while (m.find()) {
			String token = m.group();
			char c = token.charAt(0);
			if (Character.isLetter(c)) {
				command = c;
				count = 0;
				if (c == 'Z' || c == 'z') {
					path.close();
					x = startX;
					y = startY;
				}
				continue;
			}
			args[count++] = Float.parseFloat(token);
			boolean relative = Character.isLowerCase(command);
			char upper = Character.toUpperCase(command);
			if (upper == 'H') {
				x = relative ? x + args[0] : args[0];
				path.lineTo(x, y);
				count = 0;
			} else if (upper == 'V') {
				y = relative ? y + args[0] : args[0];
				path.lineTo(x, y);
				count = 0;
			} else if (count == 2) {
				x = relative ? x + args[0] : args[0];
				y = relative ? y + args[1] : args[1];
				if (upper == 'M') {
					path.moveTo(x, y);
					startX = x;
					startY = y;
					// Further pairs after a move are lines
					command = relative ? 'l' : 'L';
				} else if (upper == 'L') {
					path.lineTo(x, y);
				} else {
					// Once two numbers follow a curve or arc command, this stub throws.
					// svg-android draws cubic curves (C, S) instead of failing on them.
					throw new IllegalArgumentException("Unsupported path command: " + command);
				}
				count = 0;
			}
		}
	}

	private static void draw(Canvas canvas, Path path, Map<String, String> attrs) {
		String fill = attrs.get("fill");
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		if (fill == null || !fill.equals("none")) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(colour(fill == null ? "#000000" : fill, attrs.get("fill-opacity")));
			canvas.drawPath(path, paint);
		}
		String stroke = attrs.get("stroke");
		if (stroke != null && !stroke.equals("none")) {
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStrokeWidth(size(attrs.get("stroke-width"), 1));
			paint.setColor(colour(stroke, attrs.get("stroke-opacity")));
			canvas.drawPath(path, paint);
		}
	}

	/**
	 * #rgb, #rrggbb or a colour name that Color knows.
	 */
	private static int colour(String value, String opacity) {
		int colour;
		if (value.length() == 4 && value.charAt(0) == '#') {
			colour = Color.parseColor("#" + value.charAt(1) + value.charAt(1) + value.charAt(2) + value.charAt(2)
					+ value.charAt(3) + value.charAt(3));
		} else {
			colour = Color.parseColor(value);
		}
		if (opacity != null) {
			colour = (colour & 0x00FFFFFF) | (Math.round(255 * Float.parseFloat(opacity)) << 24);
		}
		return colour;
	}

	private static float size(String value, float defaultValue) {
		float[] n = numbers(value);
		return n.length > 0 ? n[0] : defaultValue;
	}

	private static float[] numbers(String value) {
		if (value == null) {
			return new float[0];
		}
		Matcher m = NUMBER.matcher(value);
		float[] result = new float[value.length()];
		int count = 0;
		while (m.find()) {
			result[count++] = Float.parseFloat(m.group());
		}
		float[] trimmed = new float[count];
		System.arraycopy(result, 0, trimmed, 0, count);
		return trimmed;
	}
}
