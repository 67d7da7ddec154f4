/*
 * Draws a metro map onto a custom Android view from the JSON held in MyApplication.metroData,
 * using the "jlines" array that reloadLines loads into the lines field. draw paints in layers: the
 * legend, then every line in faded or full colour, then station dots and labels, then the selected
 * route redrawn over them in full colour, then the line marks at each line's start and end. The
 * selected route comes from MyApplication.selectedIndex and MyApplication.overlays, which are
 * shared with other code. The scale callbacks switch a compact mode that replaces label text with
 * filled rectangles and uses square stroke caps.
 */
package com.dordafen.metro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.LinkedList;
import java.util.List;

import shared.metro.core.route.RouteInfo;
import shared.metro.core.gesture.zoom.ScaleListener;
import lib.map.tiles.hotspots.HotSpot;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MetroView extends View implements ScaleListener {
	/**
	 * Stroke width in pixels for the lines on the map; a line whose "line_icon" is 2 is drawn at
	 * half this width (4).
	 */
	private static int STROKE_WIDTH = 8;
	private static int STATION_SIZE = 26;
	/**
	 * Multiplier on text size for the legend and the line marks, so legend text is 30*0.8 = 24 and
	 * mark text is 16*0.8 = 12.8.
	 */
	private static float TEXT_SCALE = 0.8f;

	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	TextPaint textPaint = new TextPaint();
	public LinkedList<RouteInfo> routes;
	public List<HotSpot> hotSpots;
	JSONArray lines;
	public MyApplication app;

	/**
	 * Share of white mixed into each line colour when a route is selected, so unselected parts
	 * look washed out; for example a channel of 51 (0.2) becomes (0.2 + 0.8*0.8)*255 = 214.
	 */
	float fade = 0.8f;
	private float zoom = 1.0f;
	private boolean compact; // Для карт: если масштаб меньше 30%, отрисовывать упрощенно

	/**
	 * The view's size is taken from MyApplication.mapWidth and mapHeight, so those must be set
	 * before the view is built; reloadLines applies them again after new data arrives.
	 */
	public MetroView(Context context) {
		super(context);
		app = (MyApplication) context.getApplicationContext();
		this.setLayoutParams(new RelativeLayout.LayoutParams(MyApplication.mapWidth, MyApplication.mapHeight));
		this.setMeasuredDimension(MyApplication.mapWidth, MyApplication.mapHeight);
	}

	/**
	 * Each layer sits in its own try block, so a JSON error or unset lines field stops only that
	 * layer and the later layers still paint; the order of the blocks is also the stacking order
	 * on the canvas.
	 */
	@Override
	public void draw(Canvas canvas) {

		super.draw(canvas);
		// Paint settings are reset on every draw call because the same Paint objects are changed
		// further down (style, width, colour).
		paint.setStrokeWidth(STROKE_WIDTH);
		if (compact) {
			this.paint.setStrokeCap(Paint.Cap.SQUARE);
		} else this.paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setAntiAlias(true);
		textPaint.setAntiAlias(true);
		textPaint.setSubpixelText(true);
		paint.setStyle(Paint.Style.STROKE);

		// Padding around each line mark: 1.5 dp, applied twice horizontally and once vertically in
		// the inset call below.
		float markPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
				getResources().getDisplayMetrics());
		markPadding *= 1.5f;

		float LINE_WIDTH = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22,
				getResources().getDisplayMetrics());

		float LINE_SPACING = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7,
				getResources().getDisplayMetrics());

		float LEGEND_SPACING = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,
				getResources().getDisplayMetrics());

		float COLUMN_SPACING = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24,
				getResources().getDisplayMetrics());

		try {
			// Legend position is read from the first entry of metro.metro; the drawing starts 100
			// px right of and 50 px below that point.
			int xl = MyApplication.metroData.getJSONObject("metro").getJSONArray("metro").getJSONObject(0).getInt("legend_x");
			int yl = MyApplication.metroData.getJSONObject("metro").getJSONArray("metro").getJSONObject(0).getInt("legend_y");

			// смещения (откуда рисовать)
			int startX = xl + 100;
			int startY = yl + 50;

			// количество колонок легенды
			double nl = MyApplication.metroData.getJSONObject("metro").getJSONArray("metro").getJSONObject(0).getDouble("legend_n");

			// Рассчитываем количество элементов, которые будут разложены в колонки
			double items = 0;
			// Only lines whose "line_link" is zero or less get a legend entry; the same test is
			// used in the drawing loop below, so the count and the entries agree. For example 7
			// such lines with legend_n = 3 give ceil(7/3) = 3 entries per column, laid out 3, 3,
			// 1.
			for(int i=0; i<lines.length(); i++) {
				if (lines.getJSONObject(i).getInt("line_link")<=0) {
					items++;
				}
			}
			// количество элементов на колонку
			double npc = Math.ceil(items / nl);

			paint.setStyle(Paint.Style.FILL);

			int ly = startY; // для спуска вниз в списке на высоту шрифта
			int countInRow = 0; // Номер текущей строки в колонке
			float lh = 0; // высота шрифта
			int lx = startX; // смещение для колонок
			float lw = 0; // ширина шрифта

			// вывод цветных линий с названиями в легенду
			for (int i = 0; i < lines.length(); i++) {
				JSONObject line = lines.getJSONObject(i);
				// Each legend entry is a coloured stroke LINE_WIDTH long, a station dot centred on
				// it with a white core, and the line name to its right, vertically centred on the
				// stroke.
				if (line.getInt("line_link")>0) continue;
				String strColor = "#" + line.getString("line_color");
				int color = Color.parseColor(strColor);
				paint.setColor(color);

				paint.setStyle(Paint.Style.STROKE);
				canvas.drawLine(lx, ly,
						lx + LINE_WIDTH,
						ly,
						paint);
				paint.setStyle(Paint.Style.FILL);
				canvas.drawCircle(lx + LINE_WIDTH/2,
						ly, // координаты
						STATION_SIZE / 2, // радиус // half
						paint  // дополнительные настройки
				);
				paint.setColor(0xFFFFFFFF); // White
				canvas.drawCircle(lx + LINE_WIDTH/2,
						ly,// center
						5, // радиус
						paint  // дополнительные настройки
				);
				textPaint.setTextSize(30*TEXT_SCALE);
				textPaint.setColor(0xFF000000);
				// понятно, что подобный расчет можно кэшировать
				Rect textBounds = new Rect();
				String line_name = app.getCleanedString(line,"line_name");
				textPaint.getTextBounds(line_name, 0, line_name.length(), textBounds);
				// Row height is taken from the first name only, so all rows are spaced evenly no
				// matter which letters later names contain.
				if (lh == 0)
				{ lh = textBounds.height(); }
				canvas.drawText(line_name,
						lx + LINE_WIDTH + LEGEND_SPACING,
						ly + textBounds.height()/2,
						textPaint);

				// обрабатываем перенос на новый столбец
				ly = (int) (ly + lh + LINE_SPACING);
				// lw keeps the widest name in the current column, so the next column starts past
				// the longest text plus the stroke and both spacings; it is reset when a column is
				// closed.
				if (lw < textBounds.width())
				{lw=textBounds.width();}
				countInRow++;
				if (countInRow>=npc)
				{
					ly = startY;
					// это смещение ширины произведенного
					lx = (int) (lx + (lw + LINE_WIDTH + LEGEND_SPACING + COLUMN_SPACING));
					countInRow=0;
					lw=0;
				}

			}

			/////
			///// линии на карте
			/////

			paint.setStyle(Paint.Style.STROKE);

			// Base layer of line segments, drawn for every line, including linked ones that have
			// no legend entry.
			for (int k = 0; k < lines.length(); k++) {
				JSONObject line = lines.getJSONObject(k);

				String strColor = "#" + line.getString("line_color");
				int color = Color.parseColor(strColor);
				float[] colorMain = { Color.red(color), Color.green(color), Color.blue(color) };

				colorMain[0] = colorMain[0] / 255.0f;
				colorMain[1] = colorMain[1] / 255.0f;
				colorMain[2] = colorMain[2] / 255.0f;
				// A "line_icon" of 2 selects the half-width stroke; the same test is repeated when
				// the selected route is redrawn.
				if (line.getInt("line_icon")==2) {
					paint.setStrokeWidth(STROKE_WIDTH/2);
				} else paint.setStrokeWidth(STROKE_WIDTH);

				int defaultColor = Color.rgb(
						(int) ((colorMain[0] + fade * (1.0f - colorMain[0])) * 255.0f),
						(int) ((colorMain[1] + fade * (1.0f - colorMain[1])) * 255.0f),
						(int) ((colorMain[2] + fade * (1.0f - colorMain[2])) * 255.0f));
				// While a route is selected, the whole base layer uses the faded colour and the
				// route is painted over it later in full colour.
				if (MyApplication.selectedIndex >= 0) { // Eles
					paint.setColor(defaultColor);
				} else paint.setColor(color); // Main

				// A previous point of (0, 0) means there is no previous point yet, so the first
				// station of a line only sets the start point and draws nothing.
				int prev_x = 0;
				int prev_y = 0;

				for (int j = 0; j < line.getJSONArray("stations").length(); j++) {
					JSONObject station = line.getJSONArray("stations").getJSONObject(j);
					int x = station.getInt("x_z");
					int y = station.getInt("y_z");
					int x_st = station.getInt("x_p");
					int y_st = station.getInt("y_p");

					if (prev_x != 0 || prev_y != 0) {
						// When "c" is non-zero and the station has a positive x_z or y_z, the
						// segment is a quadratic curve from the previous point through (x_z, y_z)
						// to the station point (x_p, y_p).
						if ((station.getInt("c") != 0) && (x > 0 || y > 0)) {
							Path mPath = new Path();
							mPath.rMoveTo(prev_x, prev_y);
							mPath.quadTo(x, y, x_st, y_st);
							canvas.drawPath(mPath, paint);

						} else {
							// Otherwise a positive (x_z, y_z) acts as a bend: a straight line goes
							// to it, and the bend becomes the new start point.
							if (x > 0 || y > 0) {
								canvas.drawLine(prev_x, prev_y,
										x, y,
										paint);
								prev_x = x;
								prev_y = y;
							}
							// A station with no positive position draws no segment and, because of
							// the continue, leaves the previous point where it was, so the next
							// station connects from that point instead.
							if (x_st <= 0 && y_st <= 0) {
								continue;
							}
							canvas.drawLine(prev_x, prev_y,
									x_st, y_st,
									paint);
						}
					}
					// The station point becomes the start of the next segment.
					prev_x = x_st;
					prev_y = y_st;
				}
			}

			/////
			///// станции на карте
			/////

			paint.setStyle(Paint.Style.FILL);

			// Second pass over all lines so that station dots are painted over every line segment
			// and not covered by lines drawn later.
			for (int k = 0; k < lines.length(); k++) {
				JSONObject line = lines.getJSONObject(k);
				String strColor = "#" + line.getString("line_color");
				int color = Color.parseColor(strColor);
				float[] colorMain = { Color.red(color), Color.green(color), Color.blue(color) };
				colorMain[0] = colorMain[0] / 255.0f;
				colorMain[1] = colorMain[1] / 255.0f;
				colorMain[2] = colorMain[2] / 255.0f;
				int defaultColor = Color.rgb(
						(int) ((colorMain[0] + fade * (1.0f - colorMain[0])) * 255.0f),
						(int) ((colorMain[1] + fade * (1.0f - colorMain[1])) * 255.0f),
						(int) ((colorMain[2] + fade * (1.0f - colorMain[2])) * 255.0f));

				for (int j = 0; j < line.getJSONArray("stations").length(); j++) {
					JSONObject station = line.getJSONArray("stations").getJSONObject(j);
					int x_t = station.getInt("x_t");
					int y_t = station.getInt("y_t");
					int x_st = station.getInt("x_p");
					int y_st = station.getInt("y_p");
					String station_name = station.getString("station_name");

					// A dot and labels are drawn only for stations with a positive position and a
					// non-empty name.
					if (x_st > 0 && y_st > 0 && station_name.length() > 0) {
						// A station with "d" equal to 1 is always gray, whatever the selection.
						if (station.getInt("d")==1) {
							paint.setColor(0xFF888888); // Gray
						} else if (MyApplication.selectedIndex >= 0) { // Eles
							paint.setColor(defaultColor);
						} else paint.setColor(color); // Main
						canvas.drawCircle(x_st,
								y_st, // координаты
								STATION_SIZE / 2, // радиус // half
								paint  // дополнительные настройки
						);
						paint.setColor(0xFFFFFFFF); // White
						canvas.drawCircle(x_st,
								y_st,// center
								5, // радиус
								paint  // дополнительные настройки
						);

						int rotate = station.getInt("r");

						textPaint.setTextSize(16*TEXT_SCALE);
						boolean gray=false;
						// With a route selected, labels of stations whose id is not in the
						// overlay's rawRouteLabels are drawn in the gray variants.
						if (MyApplication.selectedIndex>=0) {
							if (!MyApplication.overlays.get(MyApplication.selectedIndex).rawRouteLabels.contains(station.getString("station_id"))) {
								gray = true;
							}
						}

						// рисуем название станции
						if (!app.isNativeLanguage()) {
							// Outside the native language both the "t" and "t2" label sets are
							// drawn; in the native language "tn" is used when present, otherwise
							// "t".
							if (station.has("t")) {
								drawLabels(station.getJSONArray("t"), canvas, gray);
							}
							if (station.has("t2")) {
								drawLabels(station.getJSONArray("t2"), canvas, gray);
							}
						} else {
							// берем "нативную надпись", если она есть
							if (station.has("tn"))
								drawLabels(station.getJSONArray("tn"), canvas, gray);
							else if (station.has("t")) {
								drawLabels(station.getJSONArray("t"), canvas, gray);
							}
						}
					}
				}
			}

		}
		catch (Exception e) {
			e.printStackTrace();
		}

		// выделение выбранного маршрута
		paint.setStyle(Paint.Style.STROKE);
		// Route layer: only stations whose id is in the selected overlay's routeSet are redrawn,
		// in the line's full colour on top of the faded base.
		if (MyApplication.selectedIndex>=0) {
			try {
				for (int k = 0; k < lines.length(); k++) {
					JSONObject line = lines.getJSONObject(k);
					String strColor = "#" + line.getString("line_color");
					int color = Color.parseColor(strColor);
					paint.setColor(color);
					if (line.getInt("line_icon")==2) {
						paint.setStrokeWidth(STROKE_WIDTH/2);
					} else paint.setStrokeWidth(STROKE_WIDTH);
					int prev_x = 0;
					int prev_y = 0;
					for (int j = 0; j < line.getJSONArray("stations").length(); j++) {
						JSONObject station = line.getJSONArray("stations").getJSONObject(j);
						boolean needDraw = (MyApplication.overlays.get(MyApplication.selectedIndex).routeSet.contains(station.getString("station_id")));
						if (!needDraw) { // станция не на маршруте - разрываем линию
							prev_x = 0;
							prev_y = 0;
							continue;
						}
						int x = station.getInt("x_z");
						int y = station.getInt("y_z");
						int x_st = station.getInt("x_p");
						int y_st = station.getInt("y_p");
						// Same segment rules as the base layer, but the previous point was reset
						// at every station off the route, so the route line breaks at those gaps.
						if (prev_x != 0 || prev_y != 0) {
							if ((station.getInt("c") != 0) && (x > 0 || y > 0)) {
								Path mPath = new Path();
								mPath.rMoveTo(prev_x, prev_y);
								mPath.quadTo(x, y, x_st, y_st);
								canvas.drawPath(mPath, paint);
							} else {
								if (x > 0 || y > 0) {
									canvas.drawLine(prev_x, prev_y,
											x, y,
											paint);
									prev_x = x;
									prev_y = y;
								}
								if (x_st <= 0 && y_st <= 0) {
									continue;
								}
								canvas.drawLine(prev_x, prev_y,
										x_st, y_st,
										paint);
							}
						}
						prev_x = x_st;
						prev_y = y_st;
					}
				}
				// Route station dots are drawn after all route segments so they sit on top of
				// them.
				paint.setStyle(Paint.Style.FILL);
				for (int k = 0; k < lines.length(); k++) {
					JSONObject line = lines.getJSONObject(k);
					String strColor = "#" + line.getString("line_color");
					int color = Color.parseColor(strColor);
					for (int j = 0; j<line.getJSONArray("stations").length(); j++) {
						JSONObject station = line.getJSONArray("stations").getJSONObject(j);
						boolean needDraw = (MyApplication.overlays.get(MyApplication.selectedIndex).routeSet.contains(station.getString("station_id")));
						if (needDraw) {
							int x_st = station.getInt("x_p");
							int y_st = station.getInt("y_p");
							String station_name = station.getString("station_name");
							// A station on the route also gets a dot when its name is empty, as
							// long as its "loop" is 1.
							if ((x_st > 0 && y_st > 0) && (station_name.length() > 0 || station.getInt("loop")==1)) {
								paint.setColor(color);
								canvas.drawCircle(x_st,
										y_st, // координаты
										STATION_SIZE / 2, // радиус // half
										paint  // дополнительные настройки
								);
								paint.setColor(0xFFFFFFFF); // White
								canvas.drawCircle(x_st,
										y_st, // center
										5, // радиус
										paint  // дополнительные настройки
								);
							}
						}
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		// рисуем обозначения линий в начале и в конце
		try {
			// Line marks are drawn last so they cover everything else; each one is a rounded
			// rectangle in the line colour with white text, drawn at the start and/or end when
			// those coordinates are positive and the mark is not empty.
			for (int i = 0; i < lines.length(); i++) {
				JSONObject line = lines.getJSONObject(i);
				String strColor = "#" + line.getString("line_color");
				int color = Color.parseColor(strColor);
				textPaint.setColor(0xFFFFFFFF);
				textPaint.setTextSize(16*TEXT_SCALE);

				String line_mark = line.getString("line_mark");
				Rect textBounds = new Rect();
				textPaint.getTextBounds(line_mark, 0, line_mark.length(), textBounds);

				int line_start_x = line.getInt("line_start_x");
				int line_start_y = line.getInt("line_start_y");
				if (line_start_x > 0 && line_start_y > 0 && line_mark.length() > 0) {
					float offset = 100;
					// getTextBounds measures relative to the text baseline, so moving the box to
					// the same point passed to drawText lines it up with the text; the negative
					// inset then grows it by the padding on each side.
					RectF r = new RectF(textBounds);
					r.offset((line_start_x + offset), (line_start_y + 50 + textBounds.height()/2));
					r.inset(-2*markPadding, -markPadding);

					paint.setStyle(Paint.Style.FILL);
					paint.setColor(color);
					canvas.drawRoundRect(r, 10, 10, paint);

					canvas.drawText(line_mark,
							line_start_x + offset,
							line_start_y + 50 + textBounds.height()/2,
							textPaint);
				}

				int line_end_x = line.getInt("line_end_x");
				int line_end_y = line.getInt("line_end_y");
				if (line_end_x > 0 && line_end_y > 0 && line_mark.length() > 0) {
					float offset = 100;
					RectF r = new RectF(textBounds);
					r.offset((line_end_x + offset), (line_end_y + 50 + textBounds.height()/2));
					r.inset(-2*markPadding, -markPadding);

					paint.setStyle(Paint.Style.FILL);
					paint.setColor(color);
					canvas.drawRoundRect(r, 10, 10, paint);

					canvas.drawText(line_mark,
							line_end_x + offset,
							line_end_y + 50 + textBounds.height()/2,
							textPaint);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

	}

	
	/**
	 * Draws one set of station labels. Each entry gives its own font size, position and an angle
	 * "a"; the gray flag and compact mode only choose the colour. Each entry has its own try
	 * block, so a malformed entry is skipped without stopping the rest.
	 */
	int drawLabels(JSONArray labels, Canvas canvas, boolean gray) {
		int py = android.R.attr.y;
		for(int k=0;k<labels.length();k++) {
			try {
				JSONObject l = labels.getJSONObject(k);
				// подписи станций вне выбранного маршрута выводятся серым
				if (gray) {
					// Entries with "sub" true get a lighter tone than the main label; in compact
					// mode the tone depends only on whether the label is grayed out.
					if (l.getBoolean("sub")) {
						if (compact) {
							textPaint.setColor(0xFFE8E8E8); // LtGray
						} else textPaint.setColor(0xFFAAAAAA); // LtGray
					} else {
						if (compact) {
							textPaint.setColor(0xFFE8E8E8); // LtGray
						} else textPaint.setColor(0xFF888888); // Gray
					}
				} else {
					if (l.getBoolean("sub")) {
						if (compact) {
							textPaint.setColor(0xFFCCCCCC); // LtGray
						} else textPaint.setColor(0xFF777777); // Gray
					} else {
						if (compact) {
							textPaint.setColor(0xFFCCCCCC); // LtGray
						} else textPaint.setColor(0xFF000000); // Black
					}
				}
				float fs = (float) l.getDouble("fs");
				textPaint.setTextSize(fs);
				int a = l.getInt("a");
				// A non-zero angle moves the origin to (tx, ty) and rotates by "a" degrees, so x
				// and y are read in that rotated frame; save and restore keep the change from
				// affecting later labels.
				if (a != 0) {
					// отрисовываем в системе координат станции с поворотом
					canvas.save();
					canvas.translate(l.getInt("tx"), l.getInt("ty"));
					canvas.rotate(a);
					// In compact mode the label's box (x, y, w, h) is filled instead of drawing
					// its text.
					if (compact) {
						canvas.drawRect(new Rect(l.getInt("x"),
								l.getInt("y"),
								l.getInt("x") + l.getInt("w"),
								l.getInt("y") + l.getInt("h")), textPaint);
					} else {
						canvas.drawText(l.getString("t"),
								l.getInt("x"),
								l.getInt("y"),
								textPaint);
					}
					canvas.restore();
				} else {
					if (compact) {
						canvas.drawRect(new Rect(l.getInt("x"),
								l.getInt("y"),
								l.getInt("x") + l.getInt("w"),
								l.getInt("y") + l.getInt("h")), textPaint);
					} else {
						canvas.drawText(l.getString("t"),
								l.getInt("x"),
								l.getInt("y"),
								textPaint);
					}
				}
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return py;
	}
	/**
	 * All three scale callbacks store the scale and recheck compact mode; the pan callbacks do
	 * nothing.
	 */
	@Override
	public void onScaleChanged(float scale, ScaleState state) {
		this.zoom = scale;
		updateCompactMode();
	}

	@Override
	public void onScaleStarted(float scale, ScaleState state) {
		this.zoom = scale;
		updateCompactMode();
	}

	@Override
	public void onScaleEnded(float scale, ScaleState state) {
		this.zoom = scale;
		updateCompactMode();
	}

	@Override
	public void onPanChanged(int dx, int dy, ScaleState state) {}

	@Override
	public void onPanStarted(int offsetX, int offsetY, ScaleState state) {}

	@Override
	public void onPanEnded(int offsetX, int offsetY, ScaleState state) {}

	/**
	 * Compact mode is on below a scale of 0.3. invalidate is called only when the mode actually
	 * changes, so for example going from 0.5 to 0.25 redraws once and a further step to 0.2 does
	 * not redraw.
	 */
	private void updateCompactMode() {
		if (this.zoom < 0.3) {
			if (!compact) {
				compact = true;
				invalidate();
			}
		} else {
			if (compact) {
				compact = false;
				invalidate();
			}
		}
	}
	/**
	 * Loads "jlines" into the field read by draw, then applies the current map size again and asks
	 * for a redraw; if the key is missing, lines keeps its old value.
	 */
	public void reloadLines() {
		try {
			lines = MyApplication.metroData.getJSONArray("jlines");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		this.setLayoutParams(new RelativeLayout.LayoutParams(MyApplication.mapWidth, MyApplication.mapHeight));
		this.setMeasuredDimension(MyApplication.mapWidth, MyApplication.mapHeight);
		invalidate();
	}
}
