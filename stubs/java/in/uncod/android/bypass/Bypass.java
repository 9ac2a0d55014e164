// Stand-in for Bypass (in.uncod.android.bypass, a native markdown renderer), which Maven Central
// does not serve. The markdown is parsed by commonmark (org.commonmark:commonmark) and rendered
// here to text with Android spans.
package in.uncod.android.bypass;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BulletSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.QuoteSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.URLSpan;
import android.util.TypedValue;

import org.commonmark.node.AbstractVisitor;
import org.commonmark.node.BlockQuote;
import org.commonmark.node.BulletList;
import org.commonmark.node.Code;
import org.commonmark.node.Emphasis;
import org.commonmark.node.FencedCodeBlock;
import org.commonmark.node.HardLineBreak;
import org.commonmark.node.Heading;
import org.commonmark.node.HtmlBlock;
import org.commonmark.node.HtmlInline;
import org.commonmark.node.IndentedCodeBlock;
import org.commonmark.node.Link;
import org.commonmark.node.ListItem;
import org.commonmark.node.Node;
import org.commonmark.node.OrderedList;
import org.commonmark.node.Paragraph;
import org.commonmark.node.SoftLineBreak;
import org.commonmark.node.StrongEmphasis;
import org.commonmark.node.Text;
import org.commonmark.node.ThematicBreak;
import org.commonmark.parser.Parser;

/**
 * Renders markdown to a Spannable: headers, emphasis, code, links, lists, block quotes and rules.
 */
public class Bypass {
    private static final float[] HEADER_SIZES = {1.5f, 1.4f, 1.3f, 1.2f, 1.1f, 1f};

    private final Options options;
    private final int listIndent;
    private final Parser parser = Parser.builder().build();

    public Bypass(Context context, Options options) {
        this.options = options;
        this.listIndent = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                context.getResources().getDisplayMetrics());
    }

    public CharSequence markdownToSpannable(String markdown) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        parser.parse(markdown).accept(new Renderer(builder));
        // Blocks end in line breaks; the last ones are dropped.
        int end = builder.length();
        while (end > 0 && builder.charAt(end - 1) == '\n') end--;
        builder.delete(end, builder.length());
        return builder;
    }

    private final class Renderer extends AbstractVisitor {
        private final SpannableStringBuilder out;
        private int listDepth = 0;

        Renderer(SpannableStringBuilder out) {
            this.out = out;
        }

        private void span(Object span, int start) {
            if (out.length() > start) {
                out.setSpan(span, start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        /** Ends a block: a line break inside a list item, a blank line elsewhere. */
        private void endBlock(Node node) {
            for (Node parent = node.getParent(); parent != null; parent = parent.getParent()) {
                if (parent instanceof ListItem) {
                    out.append('\n');
                    return;
                }
            }
            out.append("\n\n");
        }

        @Override
        public void visit(Paragraph paragraph) {
            visitChildren(paragraph);
            endBlock(paragraph);
        }

        @Override
        public void visit(Heading heading) {
            int start = out.length();
            visitChildren(heading);
            span(new RelativeSizeSpan(HEADER_SIZES[Math.min(heading.getLevel(), 6) - 1]), start);
            span(new StyleSpan(Typeface.BOLD), start);
            endBlock(heading);
        }

        @Override
        public void visit(Text text) {
            out.append(text.getLiteral());
        }

        @Override
        public void visit(Emphasis emphasis) {
            int start = out.length();
            visitChildren(emphasis);
            span(new StyleSpan(Typeface.ITALIC), start);
        }

        @Override
        public void visit(StrongEmphasis strongEmphasis) {
            int start = out.length();
            visitChildren(strongEmphasis);
            span(new StyleSpan(Typeface.BOLD), start);
        }

        @Override
        public void visit(Code code) {
            int start = out.length();
            out.append(code.getLiteral());
            span(new TypefaceSpan("monospace"), start);
        }

        @Override
        public void visit(FencedCodeBlock codeBlock) {
            codeBlock(codeBlock, codeBlock.getLiteral());
        }

        @Override
        public void visit(IndentedCodeBlock codeBlock) {
            codeBlock(codeBlock, codeBlock.getLiteral());
        }

        private void codeBlock(Node node, String literal) {
            int start = out.length();
            out.append(literal.endsWith("\n") ? literal.substring(0, literal.length() - 1) : literal);
            span(new TypefaceSpan("monospace"), start);
            endBlock(node);
        }

        @Override
        public void visit(Link link) {
            int start = out.length();
            visitChildren(link);
            span(new URLSpan(link.getDestination()), start);
        }

        @Override
        public void visit(SoftLineBreak softLineBreak) {
            out.append(' ');
        }

        @Override
        public void visit(HardLineBreak hardLineBreak) {
            out.append('\n');
        }

        @Override
        public void visit(BlockQuote blockQuote) {
            int start = out.length();
            visitChildren(blockQuote);
            span(new QuoteSpan(options.blockQuoteColor), start);
        }

        @Override
        public void visit(BulletList bulletList) {
            listDepth++;
            visitChildren(bulletList);
            listDepth--;
            if (listDepth == 0) out.append('\n');
        }

        @Override
        public void visit(OrderedList orderedList) {
            listDepth++;
            int number = orderedList.getStartNumber();
            for (Node item = orderedList.getFirstChild(); item != null; item = item.getNext()) {
                int start = out.length();
                out.append(Integer.toString(number++)).append(". ");
                visitChildren(item);
                span(new LeadingMarginSpan.Standard(listIndent * listDepth), start);
            }
            listDepth--;
            if (listDepth == 0) out.append('\n');
        }

        @Override
        public void visit(ListItem listItem) {
            // Items of bullet lists; ordered lists number their items themselves.
            int start = out.length();
            visitChildren(listItem);
            span(new LeadingMarginSpan.Standard(listIndent * (listDepth - 1)), start);
            span(new BulletSpan(listIndent), start);
        }

        @Override
        public void visit(ThematicBreak thematicBreak) {
            if (options.hruleEnabled) {
                // Draws the rule as three em dashes of plain text, unlike Bypass, which lays a
                // horizontal line span over a placeholder character.
                out.append("\u2014\u2014\u2014");
                endBlock(thematicBreak);
            }
        }

        @Override
        public void visit(HtmlInline htmlInline) {
            out.append(htmlInline.getLiteral());
        }

        @Override
        public void visit(HtmlBlock htmlBlock) {
            out.append(htmlBlock.getLiteral());
            endBlock(htmlBlock);
        }
    }

    public static class Options {
        private int blockQuoteColor = 0xff0000ff;
        private boolean hruleEnabled = true;

        public Options setBlockQuoteColor(int color) {
            blockQuoteColor = color;
            return this;
        }

        /** Whether horizontal rules (---) are shown; when off they are left out. */
        public Options setHruleEnabled(boolean enabled) {
            hruleEnabled = enabled;
            return this;
        }
    }
}
