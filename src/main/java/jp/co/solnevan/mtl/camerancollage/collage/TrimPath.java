/*
 * Holds a polygon as an ordered list of points. It serialises as "x,y" pairs joined by ":" and is
 * parsed back by fromParam. scale multiplies every point in place, and toPath builds a closed
 * android Path, optionally shifted by an offset.
 */
package jp.co.solnevan.mtl.camerancollage.collage;

import android.graphics.Path;

import java.util.ArrayList;
import java.util.List;

public class TrimPath {
  private static final String POS_SEPARATOR = ":";

  List<Pos> mPosList = new ArrayList<Pos>();

  public static TrimPath fromParam(String param) {
    TrimPath trimPath = null;
    // A null string, or one with no comma at all, yields null rather than an empty path, so
    // callers must handle null.
    if (param != null) {
      if (param.contains(Pos.COORD_SEPARATOR)) {
        trimPath = new TrimPath();

        // For example "1.0,2.0:3.0,4.0" becomes the points (1,2) and (3,4). A piece with no comma
        // makes Pos.fromParam throw on coords[1], and non-numeric text throws
        // NumberFormatException.
        String[] posStatements = param.split(POS_SEPARATOR);
        for (String posStatement : posStatements) {
          trimPath.mPosList.add(Pos.fromParam(posStatement));
        }
      }
    }

    return trimPath;
  }

  public void addPos(float x, float y) {
    mPosList.add(new Pos(x, y));
  }

  public void reset() {
    mPosList.clear();
  }

  public void scale(float sx, float sy) {
    for (Pos pos : mPosList) {
      pos.mX *= sx;
      pos.mY *= sy;
    }
  }

  public String toParam() {
    String result = "";
    String separator = "";

    for (Pos pos : mPosList) {
      // The separator goes only between points, so an empty list gives "".
      result += separator + pos.toParam();
      separator = POS_SEPARATOR;
    }

    return result;
  }

  public Path toPath() {
    return toPath(0, 0);
  }

  public Path toPath(float xOffset, float yOffset) {
    Path path = new Path();
    // With fewer than two points the Path stays empty; otherwise close adds the edge back to the
    // first point.
    if (mPosList.size() > 1) {
      Pos firstPos = mPosList.get(0);
      path.moveTo(firstPos.mX + xOffset, firstPos.mY + yOffset);
      for (int i = 1; i < mPosList.size(); i++) {
        Pos pos = mPosList.get(i);
        path.lineTo(pos.mX + xOffset, pos.mY + yOffset);
      }
      path.close();
    }

    return path;
  }

  public static class Pos {
    static final String COORD_SEPARATOR = ",";

    float mX;
    float mY;

    public Pos(float x, float y) {
      this.mX = x;
      this.mY = y;
    }

    public static Pos fromParam(String param) {
      String[] coords = param.split(COORD_SEPARATOR);
      float x = Float.valueOf(coords[0]);
      float y = Float.valueOf(coords[1]);

      return new Pos(x, y);
    }

    public String toParam() {
      // For example 1.5 and 2.0 become "1.5,2.0", which fromParam reads back.
      return mX + COORD_SEPARATOR + mY;
    }

  }
}
