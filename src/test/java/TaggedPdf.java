import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNull;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

/**
 * Builds a small tagged PDF in code: pages whose texts are marked content, structure elements that
 * own those MCIDs, and a /ParentTree with one slot array per page.
 */
class TaggedPdf
{
    final PDDocument doc = new PDDocument();
    final COSDictionary root = new COSDictionary();
    private final COSArray nums = new COSArray();

    TaggedPdf()
    {
        root.setItem(COSName.TYPE, COSName.getPDFName("StructTreeRoot"));
        root.setItem(COSName.K, new COSArray());
        COSDictionary parentTree = new COSDictionary();
        parentTree.setItem(COSName.NUMS, nums);
        root.setItem(COSName.PARENT_TREE, parentTree);
        doc.getDocumentCatalog().getCOSObject().setItem(COSName.STRUCT_TREE_ROOT, root);
    }

    /**
     * A page that shows text i as /P &lt;&lt;/MCID i&gt;&gt; BDC BT /F1 12 Tf ... Tj ET EMC in
     * Helvetica, followed by the raw content extra.
     */
    PDPage page(String extra, String... texts) throws IOException
    {
        PDPage page = new PDPage();
        PDResources res = new PDResources();
        res.put(COSName.getPDFName("F1"), new PDType1Font(Standard14Fonts.FontName.HELVETICA));
        page.setResources(res);
        StringBuilder cs = new StringBuilder();
        COSArray slots = new COSArray();
        for (int i = 0; i < texts.length; i++)
        {
            cs.append("/P <</MCID ").append(i).append(">> BDC BT /F1 12 Tf 72 ").append(700 - 20 * i)
                    .append(" Td (").append(texts[i]).append(") Tj ET EMC\n");
            slots.add(COSNull.NULL);
        }
        cs.append(extra);
        PDStream stream = new PDStream(doc);
        try (OutputStream os = stream.createOutputStream())
        {
            os.write(cs.toString().getBytes(StandardCharsets.ISO_8859_1));
        }
        page.setContents(stream);
        page.setStructParents(nums.size() / 2);
        nums.add(COSInteger.get(nums.size() / 2));
        nums.add(slots);
        doc.addPage(page);
        return page;
    }

    /**
     * A structure element on page (null: none); an Integer kid is an MCID of that page, entered
     * in its parent-tree slot, and a dictionary kid is a child element.
     */
    COSDictionary el(String type, PDPage page, Object... kids)
    {
        COSDictionary el = new COSDictionary();
        el.setItem(COSName.TYPE, COSName.getPDFName("StructElem"));
        el.setName(COSName.S, type);
        if (page != null) el.setItem(COSName.PG, page.getCOSObject());
        COSArray k = new COSArray();
        for (Object kid : kids)
        {
            if (kid instanceof Integer)
            {
                k.add(COSInteger.get((Integer) kid));
                ((COSArray) nums.getObject(2 * page.getStructParents() + 1)).set((Integer) kid, el);
            }
            else
            {
                ((COSDictionary) kid).setItem(COSName.P, el);
                k.add((COSDictionary) kid);
            }
        }
        el.setItem(COSName.K, k);
        return el;
    }

    /** Appends elements as top-level kids of the structure tree root. */
    void top(COSDictionary... els)
    {
        for (COSDictionary el : els)
        {
            el.setItem(COSName.P, root);
            ((COSArray) root.getDictionaryObject(COSName.K)).add(el);
        }
    }
}
