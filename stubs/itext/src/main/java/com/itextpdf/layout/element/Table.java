// Stand-in for the com.itextpdf API, written for this project over Apache PDFBox (see README): only what its callers use.
package com.itextpdf.layout.element;

import com.itextpdf.layout.properties.HorizontalAlignment;
import com.itextpdf.layout.properties.UnitValue;
import com.itextpdf.layout.renderer.DrawContext;
import com.itextpdf.layout.renderer.Slice;
import com.itextpdf.layout.renderer.Style;
import com.itextpdf.layout.renderer.TableRenderer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Cells fill the columns left to right and start a new row when a row is full; a row group
 * (rows tied by row spans) is never split across pages. The table takes the whole width
 * available unless a width is set.
 */
public class Table extends AbstractElement<Table> implements IBlockElement {

    private final UnitValue[] columnWidths;
    private final List<Cell> cells = new ArrayList<>();

    public Table(int numColumns) {
        // Unlike iText, where a table built from a column count with no width set is only as wide
        // as its content, this table fills the width available, because equal percent columns are
        // spread over the whole room.
        this(UnitValue.createPercentArray(equal(numColumns)));
    }

    public Table(UnitValue[] columnWidths) {
        this.columnWidths = columnWidths;
    }

    private static float[] equal(int n) {
        float[] f = new float[n];
        Arrays.fill(f, 1f);
        return f;
    }

    public Table addCell(Cell cell) {
        cells.add(cell);
        return this;
    }

    /** Column widths are always those given; kept for callers that ask for it. */
    public Table setFixedLayout() {
        // This does nothing here; in iText the default auto layout can widen or narrow columns to
        // fit their content, while this stub uses the given widths in either layout.
        return this;
    }

    public Table useAllAvailableWidth() {
        return setWidth(UnitValue.createPercentValue(100));
    }

    public TableRenderer createRendererSubTree() {
        return new TableRenderer(this);
    }

    @Override
    public List<Slice> layout(float available, Style parent) {
        Style st = derive(parent);
        int n = columnWidths.length;
        float room = available - marginLeft - marginRight;
        float tableWidth = width != null ? width.resolve(room) : room;
        float sum = 0;
        for (UnitValue u : columnWidths) {
            sum += u.getValue();
        }
        float[] colX = new float[n + 1];
        for (int i = 0; i < n; i++) {
            colX[i + 1] = colX[i] + (sum == 0 ? tableWidth / n : tableWidth * columnWidths[i].getValue() / sum);
        }
        float dx = marginLeft;
        if (horizontalAlignment == HorizontalAlignment.CENTER) {
            dx += (room - tableWidth) / 2;
        } else if (horizontalAlignment == HorizontalAlignment.RIGHT) {
            dx += room - tableWidth;
        }

        // place the cells on the grid
        List<boolean[]> taken = new ArrayList<>();
        int[][] pos = new int[cells.size()][];
        int r = 0;
        int c = 0;
        for (int i = 0; i < cells.size(); i++) {
            Cell cell = cells.get(i);
            int cs = Math.min(cell.colspan, n);
            while (true) {
                while (c < n && row(taken, r, n)[c]) {
                    c++;
                }
                if (c + cs <= n && free(row(taken, r, n), c, cs)) {
                    break;
                }
                if (c + cs > n) {
                    r++;
                    c = 0;
                } else {
                    c++;
                }
            }
            for (int rr = r; rr < r + cell.rowspan; rr++) {
                Arrays.fill(row(taken, rr, n), c, c + cs, true);
            }
            pos[i] = new int[] { r, c, cell.rowspan, cs };
            c += cs;
        }
        int rows = 0;
        for (int[] p : pos) {
            rows = Math.max(rows, p[0] + p[2]);
        }

        // lay out the contents and size the rows
        List<List<Slice>> contents = new ArrayList<>();
        float[] rowH = new float[rows];
        float[] needed = new float[cells.size()];
        for (int i = 0; i < cells.size(); i++) {
            int[] p = pos[i];
            Cell cell = cells.get(i);
            List<Slice> content = cell.layout(colX[p[1] + p[3]] - colX[p[1]], st);
            contents.add(content);
            needed[i] = cell.neededHeight(content);
            if (p[2] == 1) {
                rowH[p[0]] = Math.max(rowH[p[0]], needed[i]);
            }
        }
        for (int i = 0; i < cells.size(); i++) {
            int[] p = pos[i];
            if (p[2] > 1) {
                float have = 0;
                for (int k = p[0]; k < p[0] + p[2]; k++) {
                    have += rowH[k];
                }
                if (have < needed[i]) {
                    rowH[p[0] + p[2] - 1] += needed[i] - have;
                }
            }
        }
        if (height != null && rows > 0) {
            float total = 0;
            for (float h : rowH) {
                total += h;
            }
            if (total < height) {
                rowH[rows - 1] += height - total;
            }
        }

        // group rows tied by row spans into bands
        List<List<Integer>> byRow = new ArrayList<>();
        for (int k = 0; k < rows; k++) {
            byRow.add(new ArrayList<>());
        }
        for (int i = 0; i < cells.size(); i++) {
            byRow.get(pos[i][0]).add(i);
        }
        List<Slice> out = new ArrayList<>();
        if (marginTop != 0) {
            out.add(Slice.gap(marginTop));
        }
        int start = 0;
        while (start < rows) {
            int end = start;
            for (int k = start; k <= end; k++) {
                for (int i : byRow.get(k)) {
                    end = Math.max(end, pos[i][0] + pos[i][2] - 1);
                }
            }
            List<Integer> inBand = new ArrayList<>();
            for (int k = start; k <= end; k++) {
                inBand.addAll(byRow.get(k));
            }
            out.add(band(start, end, inBand, pos, contents, rowH, colX, dx, tableWidth));
            start = end + 1;
        }
        int first = marginTop != 0 ? 1 : 0;
        if (keepTogether) {
            for (int i = first; i < out.size() - 1; i++) {
                out.get(i).keepWithNext = true;
            }
        }
        if (marginBottom != 0) {
            if (!out.isEmpty()) {
                out.get(out.size() - 1).keepWithNext = true;
            }
            out.add(Slice.gap(marginBottom));
        }
        if (keepWithNext && !out.isEmpty()) {
            out.get(out.size() - 1).keepWithNext = true;
        }
        return out;
    }

    private Slice band(int start, int end, List<Integer> inBand, int[][] pos, List<List<Slice>> contents, float[] rowH,
            float[] colX, float dx, float tableWidth) {
        float h = 0;
        for (int k = start; k <= end; k++) {
            h += rowH[k];
        }
        boolean firstBand = start == 0;
        boolean lastBand = end == rowH.length - 1;
        boolean keep = false;
        for (int i : inBand) {
            keep |= cells.get(i).keepWithNext;
        }
        Slice band = new Slice(h) {
            @Override
            public void draw(DrawContext dc, float x, float yTop) {
                for (int i : inBand) {
                    int[] p = pos[i];
                    float top = yTop;
                    for (int k = start; k < p[0]; k++) {
                        top -= rowH[k];
                    }
                    float ch = 0;
                    for (int k = p[0]; k < p[0] + p[2]; k++) {
                        ch += rowH[k];
                    }
                    cells.get(i).draw(dc, x + dx + colX[p[1]], top, colX[p[1] + p[3]] - colX[p[1]], ch, contents.get(i));
                }
                Cell.drawBorders(dc, firstBand ? borderTop : null, borderRight, lastBand ? borderBottom : null,
                        borderLeft, x + dx, yTop, tableWidth, this.height);
            }

            /** A single row is cut between the lines of its cells; the rest continues in a row below. */
            @Override
            public Slice[] split(float room) {
                // A band of two or more rows tied by a row span is never split here, while iText
                // can break row-spanning cells across pages.
                if (start != end) {
                    return null;
                }
                List<List<Slice>> head = new ArrayList<>(contents);
                List<List<Slice>> tail = new ArrayList<>(contents);
                float tailH = 0;
                boolean cut = false;
                for (int i : inBand) {
                    Cell cell = cells.get(i);
                    List<Slice> content = contents.get(i);
                    float used = 0;
                    int n = 0;
                    while (n < content.size() && used + content.get(n).height <= room - cell.paddingTop - cell.paddingBottom) {
                        used += content.get(n++).height;
                    }
                    head.set(i, content.subList(0, n));
                    tail.set(i, content.subList(n, content.size()));
                    cut |= n > 0;
                    if (n < content.size()) {
                        tailH = Math.max(tailH, Slice.totalHeight(tail.get(i)) + cell.paddingTop + cell.paddingBottom);
                    }
                }
                if (!cut || tailH == 0) {
                    return null;
                }
                float[] headH = rowH.clone();
                headH[start] = room;
                float[] restH = rowH.clone();
                restH[start] = tailH;
                return new Slice[] { band(start, end, inBand, pos, head, headH, colX, dx, tableWidth),
                        band(start, end, inBand, pos, tail, restH, colX, dx, tableWidth) };
            }
        };
        band.keepWithNext = keep;
        return band;
    }

    private static boolean[] row(List<boolean[]> taken, int r, int n) {
        while (taken.size() <= r) {
            taken.add(new boolean[n]);
        }
        return taken.get(r);
    }

    private static boolean free(boolean[] row, int from, int count) {
        for (int i = from; i < from + count; i++) {
            if (row[i]) {
                return false;
            }
        }
        return true;
    }
}
