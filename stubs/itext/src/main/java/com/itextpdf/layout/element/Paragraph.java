// Stand-in for the com.itextpdf API, written for this project over Apache PDFBox (see README): only what its callers use.
package com.itextpdf.layout.element;

import com.itextpdf.kernel.font.PdfFont;
import com.itextpdf.layout.properties.TextAlignment;
import com.itextpdf.layout.renderer.DrawContext;
import com.itextpdf.layout.renderer.Slice;
import com.itextpdf.layout.renderer.Style;

import java.util.ArrayList;
import java.util.List;

/** Text wrapped into lines at word boundaries; it may also hold block elements. */
public class Paragraph extends AbstractElement<Paragraph> implements IBlockElement {

    /** Line height as a multiple of the font size. */
    private static final float LEADING = 1.2f;

    private final List<Object> content = new ArrayList<>();
    private double rotationAngle;

    public Paragraph() {
    }

    /** Null text counts as empty. */
    public Paragraph(String text) {
        add(text);
    }

    public Paragraph add(String text) {
        content.add(text == null ? "" : text);
        return this;
    }

    public Paragraph add(IBlockElement element) {
        content.add(element);
        return this;
    }

    /** Turns the paragraph counter-clockwise by angle radians about its lower left corner. */
    public Paragraph setRotationAngle(double angle) {
        this.rotationAngle = angle;
        return this;
    }

    @Override
    public List<Slice> layout(float width, Style parent) {
        Style st = derive(parent);
        List<Slice> out = new ArrayList<>();
        if (rotationAngle != 0) {
            out.add(rotated(width, st));
            return out;
        }
        float inner = width - marginLeft - marginRight - paddingLeft - paddingRight;
        float dx = marginLeft + paddingLeft;
        if (marginTop + paddingTop != 0) {
            out.add(Slice.gap(marginTop + paddingTop));
        }
        StringBuilder text = null;
        for (Object o : content) {
            if (o instanceof String) {
                text = (text == null ? new StringBuilder() : text).append((String) o);
            } else {
                if (text != null) {
                    out.addAll(lines(text.toString(), st, inner, dx));
                    text = null;
                }
                for (Slice s : ((IElement) o).layout(inner, st)) {
                    out.add(Slice.shift(s, dx));
                }
            }
        }
        if (text != null || content.isEmpty()) {
            out.addAll(lines(text == null ? "" : text.toString(), st, inner, dx));
        }
        if (marginBottom + paddingBottom != 0) {
            out.add(Slice.gap(marginBottom + paddingBottom));
        }
        return out;
    }

    /** Width of the longest line when nothing wraps, margins included. */
    public float getNaturalWidth(Style parent) {
        Style st = derive(parent);
        float max = 0;
        for (Object o : content) {
            if (o instanceof String) {
                for (String line : ((String) o).split("\n", -1)) {
                    max = Math.max(max, st.font.getWidth(st.font.clean(line.replace("\r", "")), st.fontSize));
                }
            }
        }
        return max + marginLeft + marginRight + paddingLeft + paddingRight;
    }

    private Slice rotated(float available, Style st) {
        float w = width != null ? width.resolve(available) : getNaturalWidth(st);
        Paragraph flat = copyUnrotated();
        List<Slice> lines = flat.layout(w, st);
        float h = Slice.totalHeight(lines);
        double a = rotationAngle;
        float occupied = (float) (Math.abs(w * Math.sin(a)) + Math.abs(h * Math.cos(a)));
        return new Slice(occupied) {
            @Override
            public void draw(DrawContext dc, float x, float yTop) {
                dc.rotated(a, x + marginLeft, yTop - occupied, () -> Slice.drawAll(lines, dc, 0, 0));
            }
        };
    }

    private Paragraph copyUnrotated() {
        Paragraph p = new Paragraph();
        p.content.addAll(content);
        p.font = font;
        p.fontSize = fontSize;
        p.fontColor = fontColor;
        p.textAlignment = textAlignment;
        return p;
    }

    /** Greedy word wrap; a word wider than the line is cut between characters. */
    private static List<Slice> lines(String raw, Style st, float width, float dx) {
        PdfFont font = st.font;
        float size = st.fontSize;
        float space = font.getWidth(" ", size);
        List<Slice> out = new ArrayList<>();
        for (String para : raw.replace("\r", "").split("\n", -1)) {
            List<List<String>> lines = new ArrayList<>();
            List<String> cur = new ArrayList<>();
            float curW = 0;
            for (String word : font.clean(para).split(" +")) {
                if (word.isEmpty()) {
                    continue;
                }
                float ww = font.getWidth(word, size);
                float add = cur.isEmpty() ? ww : space + ww;
                if (curW + add <= width || cur.isEmpty() && ww <= width) {
                    cur.add(word);
                    curW += add;
                    continue;
                }
                if (!cur.isEmpty()) {
                    lines.add(cur);
                    cur = new ArrayList<>();
                    curW = 0;
                }
                while (font.getWidth(word, size) > width && word.length() > 1) {
                    int n = 1;
                    while (n < word.length() && font.getWidth(word.substring(0, n + 1), size) <= width) {
                        n++;
                    }
                    lines.add(new ArrayList<>(List.of(word.substring(0, n))));
                    word = word.substring(n);
                }
                cur.add(word);
                curW = font.getWidth(word, size);
            }
            lines.add(cur);
            for (int i = 0; i < lines.size(); i++) {
                out.add(line(lines.get(i), i == lines.size() - 1, st, width, dx, space));
            }
        }
        return out;
    }

    private static Slice line(List<String> words, boolean last, Style st, float width, float dx, float space) {
        PdfFont font = st.font;
        float size = st.fontSize;
        float ascent = font.getAscent(size);
        float descent = font.getDescent(size);
        // Lines here are 1.2 times the font size, while iText paragraphs default to a multiplied
        // leading of 1.35.
        float lineHeight = size * LEADING;
        float baselineOffset = ascent + (lineHeight - ascent - descent) / 2;
        String joined = String.join(" ", words);
        float textWidth = font.getWidth(joined, size);
        return new Slice(lineHeight) {
            @Override
            public void draw(DrawContext dc, float x, float yTop) {
                float baseline = yTop - baselineOffset;
                float left = x + dx;
                TextAlignment align = st.textAlignment;
                if (align == TextAlignment.JUSTIFIED && !last && words.size() > 1) {
                    // Justified lines here widen only the gaps between words; iText by default
                    // also puts part of the extra space between characters.
                    float gap = (width - textWidth + space * (words.size() - 1)) / (words.size() - 1);
                    float pos = left;
                    for (String word : words) {
                        dc.text(font, size, st.fontColor, pos, baseline, word);
                        pos += font.getWidth(word, size) + gap;
                    }
                    return;
                }
                if (align == TextAlignment.CENTER) {
                    left += (width - textWidth) / 2;
                } else if (align == TextAlignment.RIGHT) {
                    left += width - textWidth;
                }
                dc.text(font, size, st.fontColor, left, baseline, joined);
            }
        };
    }
}
