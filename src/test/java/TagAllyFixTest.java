/*
 * Tests TagAllyFix.main end to end. Each test builds a small tagged PDF in memory with TaggedPdf,
 * saves it to a per-test temporary folder and runs main with the input and output paths followed
 * by optional side-file paths. It then reloads the written PDF and checks the catalog, page
 * content, annotations or structure tree, and checks the lines main printed to standard output.
 * The static helpers all, collect, kids, s and types walk the /K entries of the structure tree, so
 * assertions can compare element types as a short space-separated string. Where a test only needs
 * a later side-file slot, it fills the earlier slots with empty strings: langs sits at args[2],
 * messages at args[3], lists at args[4], articles at args[5] and captions at args[6].
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.PageMode;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs TagAllyFix.main on PDFs built in code and reads the saved PDF back. */
class TagAllyFixTest
{
    /**
     * JUnit creates a fresh directory for each test, so the fixed file names in.pdf and out.pdf
     * never collide between tests.
     */
    @TempDir
    Path dir;
    /** What the last run printed to standard output. */
    String printed;

    /** Writes a side file and returns its path. */
    String side(String name, String text) throws Exception
    {
        // Files.writeString writes UTF-8 and replaces any file of the same name; its returned Path
        // is turned into the string argument main expects.
        return Files.writeString(dir.resolve(name), text).toString();
    }

    /** Saves pdf and runs main on it, with the optional arguments after in and out. */
    String run(TaggedPdf pdf, String... more) throws Exception
    {
        // Both names are fixed, so a second run in the same test overwrites the first run's input
        // and output.
        String in = dir.resolve("in.pdf").toString();
        String out = dir.resolve("out.pdf").toString();
        // The document is closed right after saving, so a TaggedPdf can feed only one run; tests
        // that need a second run build a new one.
        pdf.doc.save(in);
        pdf.doc.close();
        // Layout is in, out, then the extra arguments unchanged; for example run(pdf, "", msgs)
        // yields {in, out, "", msgs}.
        String[] args = new String[more.length + 2];
        args[0] = in;
        args[1] = out;
        System.arraycopy(more, 0, args, 2, more.length);
        main(args);
        return out;
    }

    /** Runs main, keeping what it prints in printed. */
    void main(String... args) throws Exception
    {
        // System.out is swapped for a UTF-8 buffer with autoflush, so text containing umlauts
        // decodes the same way it was written.
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
        try
        {
            TagAllyFix.main(args);
        }
        finally
        {
            // Done in finally, so standard output is restored and printed is still filled when
            // main throws, as in xmpWithoutRdfEndsRunWithoutOutput.
            System.setOut(old);
            printed = buf.toString(StandardCharsets.UTF_8);
        }
    }

    /**
     * Returns the reloaded output document; the caller owns it and must close it, which is why
     * every use sits in try-with-resources.
     */
    PDDocument fix(TaggedPdf pdf, String... more) throws Exception
    {
        return Loader.loadPDF(new File(run(pdf, more)));
    }

    /** The structure elements of a type, in tree order. */
    static List<COSDictionary> all(PDDocument doc, String type)
    {
        List<COSDictionary> found = new ArrayList<>();
        // Starts at the StructTreeRoot dictionary, so the root itself is never matched; a document
        // without a structure tree root throws here.
        collect(doc.getDocumentCatalog().getStructureTreeRoot().getCOSObject(), type, found);
        return found;
    }

    /**
     * Pre-order walk: a match is added before its descendants, and it is still descended into, so
     * nested elements of the same type are found too. Kids without /S, such as MCR or OBJR
     * dictionaries and integer MCIDs, are skipped and not searched.
     */
    private static void collect(COSDictionary node, String type, List<COSDictionary> found)
    {
        for (COSBase kid : kids(node))
            if (kid instanceof COSDictionary && ((COSDictionary) kid).containsKey(COSName.S))
            {
                if (type.equals(s(kid))) found.add((COSDictionary) kid);
                collect((COSDictionary) kid, type, found);
            }
    }

    /** The resolved /K entries of an element, a single kid as a list of one. */
    static List<COSBase> kids(COSDictionary el)
    {
        List<COSBase> list = new ArrayList<>();
        // getDictionaryObject and getObject resolve indirect references, so callers can compare
        // the returned objects with assertSame against objects reached by other paths.
        COSBase k = el.getDictionaryObject(COSName.K);
        if (k instanceof COSArray)
            for (int i = 0; i < ((COSArray) k).size(); i++) list.add(((COSArray) k).getObject(i));
        else if (k != null) list.add(k);
        return list;
    }

    static String s(COSBase el)
    {
        // Casts without a check, so it throws ClassCastException for an integer kid; callers test
        // for COSDictionary first.
        return ((COSDictionary) el).getNameAsString(COSName.S);
    }

    static String types(COSDictionary el)
    {
        List<String> t = new ArrayList<>();
        // Dictionary kids print as their /S and other kids through toString, so an MCID 0 appears
        // as COSInt{0}; an MCR or OBJR dictionary has no /S and joins as the word null.
        for (COSBase kid : kids(el)) t.add(kid instanceof COSDictionary ? s(kid) : kid.toString());
        return String.join(" ", t);
    }

    @Test
    void displayDocTitleIsSet() throws Exception
    {
        TaggedPdf pdf = new TaggedPdf();
        pdf.page("", "Text");
        try (PDDocument out = fix(pdf))
        {
            assertTrue(out.getDocumentCatalog().getViewerPreferences().displayDocTitle());
        }
    }

    @Test
    void xmpGetsExactlyOnePdfUaPart() throws Exception
    {
        TaggedPdf pdf = new TaggedPdf();
        pdf.page("", "Text");
        try (PDDocument out = fix(pdf))
        {
            // With no XMP in the input, the written metadata is still expected to contain a
            // pdfuaid:part element whose value is 1.
            String xmp = new String(out.getDocumentCatalog().getMetadata().toByteArray(), StandardCharsets.UTF_8);
            assertTrue(xmp.matches("(?s).*<pdfuaid:part[^>]*>1</pdfuaid:part>.*"), xmp);
        }
        pdf = new TaggedPdf();
        pdf.page("", "Text");
        PDMetadata meta = new PDMetadata(pdf.doc);
        // Second case: the input XMP already declares pdfuaid:part 1, so only one occurrence may
        // remain after the run.
        meta.importXMPMetadata(("<x:xmpmeta xmlns:x=\"adobe:ns:meta/\"><rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">"
                + "<rdf:Description rdf:about=\"\" xmlns:pdfuaid=\"http://www.aiim.org/pdfua/ns/id/\"><pdfuaid:part>1</pdfuaid:part>"
                + "</rdf:Description></rdf:RDF></x:xmpmeta>").getBytes(StandardCharsets.UTF_8));
        pdf.doc.getDocumentCatalog().setMetadata(meta);
        try (PDDocument out = fix(pdf))
        {
            String xmp = new String(out.getDocumentCatalog().getMetadata().toByteArray(), StandardCharsets.UTF_8);
            // Counts occurrences by splitting: one tag splits the text into 2 pieces, giving 2 - 1
            // = 1.
            assertEquals(1, xmp.split("<pdfuaid:part").length - 1, xmp);
            assertTrue(printed.contains("XMP: pdfuaid:part already present"));
        }
    }

    /** A page with a URI link, an internal link and a link that has /Contents, none tagged. */
    static TaggedPdf links() throws Exception
    {
        // The page text "Text" is MCID 0 inside a top-level Document, so the Link elements
        // expected later have an existing parent to go into.
        TaggedPdf pdf = new TaggedPdf();
        PDPage page = pdf.page("", "Text");
        pdf.top(pdf.el("Document", page, 0));
        PDActionURI uri = new PDActionURI();
        uri.setURI("https://example.org/");
        // Annotation order matters: the later tests read the URI link, the GoTo link and the link
        // with its own /Contents back by index 0, 1 and 2.
        PDAnnotationLink[] links = { new PDAnnotationLink(), new PDAnnotationLink(), new PDAnnotationLink() };
        links[0].setAction(uri);
        links[1].setAction(new PDActionGoTo());
        links[2].setAction(uri);
        links[2].setContents("Eigene Beschreibung");
        for (PDAnnotationLink link : links)
        {
            link.setRectangle(new PDRectangle(72, 72, 100, 20));
            page.getAnnotations().add(link);
        }
        return pdf;
    }

    @Test
    void linksGetContents() throws Exception
    {
        try (PDDocument out = fix(links()))
        {
            List<PDAnnotation> annots = out.getPage(0).getAnnotations();
            // Expected /Contents: the URI for the URI action, a fixed German phrase for the
            // internal GoTo, and the existing text kept unchanged.
            assertEquals("https://example.org/", annots.get(0).getContents());
            assertEquals("Interner Verweis", annots.get(1).getContents());
            assertEquals("Eigene Beschreibung", annots.get(2).getContents());
        }
    }

    @Test
    void untaggedLinksAreWrappedInLinkElements() throws Exception
    {
        try (PDDocument out = fix(links()))
        {
            COSDictionary root = out.getDocumentCatalog().getStructureTreeRoot().getCOSObject();
            COSDictionary document = all(out, "Document").get(0);
            // The three Link elements are expected to be appended to Document after its MCID 0
            // kid, in annotation order.
            assertEquals("COSInt{0} Link Link Link", types(document));
            COSArray nums = (COSArray) ((COSDictionary) root.getDictionaryObject(COSName.PARENT_TREE))
                    .getDictionaryObject(COSName.NUMS);
            // Trace: page() gave the page StructParents 0, so annotation i gets key i+1. Nums then
            // reads [0 slots 1 L0 2 L1 3 L2], placing link i at index 2(i+1)+1 = 2i+3, and the
            // next free key is 4.
            for (int i = 0; i < 3; i++)
            {
                COSDictionary annot = out.getPage(0).getAnnotations().get(i).getCOSObject();
                COSDictionary link = (COSDictionary) kids(document).get(i + 1);
                assertEquals(i + 1, annot.getInt(COSName.STRUCT_PARENT));
                // Each Link's /K must be an OBJR whose /Obj is the very annotation dictionary, not
                // a copy.
                assertSame(annot, ((COSDictionary) link.getDictionaryObject(COSName.K)).getDictionaryObject(COSName.OBJ));
                assertSame(link, nums.getObject(2 * i + 3));
            }
            assertEquals(4, root.getInt(COSName.PARENT_TREE_NEXT_KEY));
        }
    }

    @Test
    void thWithoutScopeGetsColumnAndRowStays() throws Exception
    {
        TaggedPdf pdf = new TaggedPdf();
        PDPage page = pdf.page("", "Name", "Zeile");
        // The second TH already carries a Table attribute with Scope Row, which must survive as it
        // is.
        COSDictionary row = pdf.el("TH", page, 1);
        COSDictionary rowScope = new COSDictionary();
        rowScope.setName(COSName.O, "Table");
        rowScope.setName("Scope", "Row");
        row.setItem(COSName.A, rowScope);
        // Table > TR > two TH cells, MCIDs 0 and 1 on the same page.
        pdf.top(pdf.el("Table", page, pdf.el("TR", page, pdf.el("TH", page, 0), row)));
        try (PDDocument out = fix(pdf))
        {
            List<COSDictionary> th = all(out, "TH");
            // The first TH had no /A and is expected to get an attribute array whose first entry
            // sets Scope Column; comparing toString checks that the second TH's dictionary is left
            // as it was.
            COSBase scope = ((COSArray) th.get(0).getDictionaryObject(COSName.A)).getObject(0);
            assertEquals("Column", ((COSDictionary) scope).getNameAsString("Scope"));
            assertEquals(rowScope.toString(), th.get(1).getDictionaryObject(COSName.A).toString());
            assertTrue(printed.contains("TH cells given a Scope attribute: 1"));
        }
    }

    @Test
    void notesWithoutUniqueIdGetNewIdsOnce() throws Exception
    {
        TaggedPdf pdf = new TaggedPdf();
        PDPage page = pdf.page("", "a", "b", "c", "d", "e", "f");
        // Five notes: two unique IDs, one missing and two sharing "dup"; only the last three
        // should be renumbered, giving the count 3.
        String[] ids = { "fn-a", "fn-b", null, "dup", "dup" };
        // No page is passed, so this element has no /Pg; Integer kids would fail here, since el
        // reads the page's parent-tree key.
        COSDictionary document = pdf.el("Document", null);
        for (int i = 0; i < ids.length; i++)
        {
            COSDictionary note = pdf.el("Note", page, i);
            if (ids[i] != null) note.setString(COSName.ID, ids[i]);
            ((COSArray) document.getDictionaryObject(COSName.K)).add(note);
        }
        COSDictionary p = pdf.el("P", page, 5);
        // A P already holds note1, so new note IDs are expected to skip it and continue note2,
        // note3, note4.
        p.setString(COSName.ID, "note1");
        ((COSArray) document.getDictionaryObject(COSName.K)).add(p);
        pdf.top(document);
        String out = run(pdf);
        assertTrue(printed.contains("Note tags given a unique ID: 3"), printed);
        try (PDDocument doc = Loader.loadPDF(new File(out)))
        {
            List<String> got = new ArrayList<>();
            for (COSDictionary note : all(doc, "Note")) got.add(note.getString(COSName.ID));
            assertEquals(List.of("fn-a", "fn-b", "note2", "note3", "note4"), got);
            assertEquals("note1", all(doc, "P").get(0).getString(COSName.ID));
            // The output ID tree is expected to map note1 to the P element itself.
            assertEquals(all(doc, "P").get(0),
                    doc.getDocumentCatalog().getStructureTreeRoot().getIDTree().getValue("note1").getCOSObject());
        }
        // Running again on the output must give no new IDs, so IDs assigned once are kept on a
        // second pass.
        main(out, dir.resolve("again.pdf").toString());
        assertTrue(printed.contains("Note tags given a unique ID: 0"), printed);
    }

    @Test
    void untaggedDrawingAndOrphanedContentBecomeArtifacts() throws Exception
    {
        TaggedPdf pdf = new TaggedPdf();
        // Extra content after the tagged "Owned": an untagged stroked path, a form drawn by Do,
        // and a Span with MCID 1. That MCID has no parent-tree slot, because only one text was
        // passed.
        PDPage page = pdf.page("0 0 m 100 100 l S\n/Fm1 Do\n/Span <</MCID 1>> BDC BT /F1 12 Tf 72 500 Td (Lost) Tj ET EMC\n", "Owned");
        pdf.top(pdf.el("P", page, 0));
        PDFormXObject form = new PDFormXObject(pdf.doc);
        form.setBBox(new PDRectangle(10, 10));
        try (java.io.OutputStream os = form.getContentStream().createOutputStream())
        {
            os.write("0 0 10 10 re f".getBytes(StandardCharsets.US_ASCII));
        }
        // Registers the form under the XObject name Fm1 so that /Fm1 Do in the page content
        // resolves.
        page.getResources().put(COSName.getPDFName("Fm1"), form);
        PDPage unmapped = pdf.page("", "Kept");
        pdf.top(pdf.el("P", unmapped, 0));
        // The second page loses its /StructParents, so its content has no parent-tree mapping.
        unmapped.getCOSObject().removeItem(COSName.STRUCT_PARENTS);
        try (PDDocument out = fix(pdf))
        {
            // Page 1 is expected to keep its original bytes, including the spelling <</MCID 0>>
            // with no space.
            assertTrue(new String(out.getPage(1).getContents().readAllBytes(), StandardCharsets.ISO_8859_1)
                    .startsWith("/P <</MCID 0>> BDC"));
            String content = new String(out.getPage(0).getContents().readAllBytes(), StandardCharsets.ISO_8859_1)
                    .replaceAll("\\s+", " ");
            assertTrue(content.startsWith("/P <</MCID 0 >> BDC BT /F1 12 Tf 72 700 Td (Owned) Tj ET EMC "), content);
            // The path and the Do are expected inside one Artifact sequence, the orphaned Span's
            // text in another, and MCID 1 must be gone.
            assertTrue(content.contains(" /Artifact BMC 0 0 m 100 100 l S /Fm1 Do EMC /Artifact BMC BT "), content);
            assertFalse(content.contains("MCID 1"), content);
            assertTrue(printed.contains("Untagged vector paths wrapped as artifacts: 2"), printed);
        }
    }

    @Test
    void topLevelLangFollowsCatalogUnlessOnlyCaseDiffers() throws Exception
    {
        TaggedPdf pdf = new TaggedPdf();
        PDPage page = pdf.page("", "Text", "Mehr");
        // The catalog language is de-DE, and the top-level Sect elements are compared against it.
        pdf.doc.getDocumentCatalog().setLanguage("de-DE");
        COSDictionary en = pdf.el("Sect", page, 0);
        en.setString(COSName.LANG, "en");
        COSDictionary caseOnly = pdf.el("Sect", page, 1);
        caseOnly.setString(COSName.LANG, "DE-de");
        pdf.top(en, caseOnly);
        try (PDDocument out = fix(pdf))
        {
            List<COSDictionary> sects = all(out, "Sect");
            // "en" differs from the catalog and is replaced by de-DE, while "DE-de" differs only
            // in letter case and is kept.
            assertEquals("de-DE", sects.get(0).getString(COSName.LANG));
            assertEquals("DE-de", sects.get(1).getString(COSName.LANG));
        }
    }

    @Test
    void cidSetIsRemovedFromType0Font() throws Exception
    {
        TaggedPdf pdf = new TaggedPdf();
        PDPage page = pdf.page("", "Text");
        // Builds a Type0 font by hand: a CIDFontType2 descendant whose font descriptor carries a
        // CIDSet stream.
        COSDictionary descriptor = new COSDictionary();
        descriptor.setItem(COSName.TYPE, COSName.FONT_DESC);
        descriptor.setName(COSName.FONT_NAME, "Test");
        descriptor.setItem(COSName.CID_SET, new COSStream());
        COSDictionary info = new COSDictionary();
        info.setString(COSName.REGISTRY, "Adobe");
        info.setString(COSName.ORDERING, "Identity");
        info.setInt(COSName.SUPPLEMENT, 0);
        COSDictionary cidFont = new COSDictionary();
        cidFont.setItem(COSName.TYPE, COSName.FONT);
        cidFont.setItem(COSName.SUBTYPE, COSName.CID_FONT_TYPE2);
        cidFont.setName(COSName.BASE_FONT, "Test");
        cidFont.setItem(COSName.CIDSYSTEMINFO, info);
        cidFont.setItem(COSName.FONT_DESC, descriptor);
        COSDictionary font = new COSDictionary();
        font.setItem(COSName.TYPE, COSName.FONT);
        font.setItem(COSName.SUBTYPE, COSName.TYPE0);
        font.setName(COSName.BASE_FONT, "Test");
        font.setItem(COSName.ENCODING, COSName.IDENTITY_H);
        COSArray descendants = new COSArray();
        descendants.add(cidFont);
        font.setItem(COSName.DESCENDANT_FONTS, descendants);
        ((COSDictionary) page.getResources().getCOSObject().getDictionaryObject(COSName.FONT))
                .setItem(COSName.getPDFName("F2"), font);
        try (PDDocument out = fix(pdf))
        {
            COSDictionary fonts = (COSDictionary) out.getPage(0).getResources().getCOSObject().getDictionaryObject(COSName.FONT);
            COSDictionary cid = (COSDictionary) ((COSArray) ((COSDictionary) fonts.getDictionaryObject("F2"))
                    .getDictionaryObject(COSName.DESCENDANT_FONTS)).getObject(0);
            assertFalse(((COSDictionary) cid.getDictionaryObject(COSName.FONT_DESC)).containsKey(COSName.CID_SET));
            assertTrue(printed.contains("CIDSet streams removed: 1"), printed);
        }
    }

    @Test
    void bookmarkTitlesCleanedAndPanelShown() throws Exception
    {
        TaggedPdf pdf = new TaggedPdf();
        pdf.page("", "Text");
        PDDocumentOutline outline = new PDDocumentOutline();
        PDOutlineItem item = new PDOutlineItem();
        // The title holds a soft hyphen, a zero-width space, a double space and a trailing space.
        item.setTitle("Ein\u00ADlei\u200Btung  Teil ");
        outline.addLast(item);
        pdf.doc.getDocumentCatalog().setDocumentOutline(outline);
        try (PDDocument out = fix(pdf))
        {
            // All four are expected to go: invisible characters are dropped, runs of spaces are
            // collapsed and the ends are trimmed, giving "Einleitung Teil".
            assertEquals("Einleitung Teil", out.getDocumentCatalog().getDocumentOutline().getFirstChild().getTitle());
            assertEquals(PageMode.USE_OUTLINES, out.getDocumentCatalog().getPageMode());
        }
    }

    @Test
    void toUnicodeReplacementRepairedFromGlyphName() throws Exception
    {
        TaggedPdf pdf = new TaggedPdf();
        PDPage page = pdf.page("", "Anna");
        pdf.top(pdf.el("P", page, 0));
        COSStream cmap = new COSStream();
        try (java.io.OutputStream os = cmap.createOutputStream())
        {
            // The CMap maps code 0x41 to U+FFFD and code 0x6E to n, so exactly one mapping needs
            // replacing.
            os.write(("/CIDInit /ProcSet findresource begin 12 dict begin begincmap /CMapName /T def /CMapType 2 def\n"
                    + "1 begincodespacerange <00> <FF> endcodespacerange\n2 beginbfchar <41> <FFFD> <6E> <006E> endbfchar\n"
                    + "endcmap CMapName currentdict /CMap defineresource pop end end").getBytes(StandardCharsets.US_ASCII));
        }
        PDResources res = page.getResources();
        // The ToUnicode is set on F1, the Helvetica font that page() put in the resources and that
        // the content uses.
        res.getFont(COSName.getPDFName("F1")).getCOSObject().setItem(COSName.TO_UNICODE, cmap);
        try (PDDocument out = fix(pdf))
        {
            PDFont font = out.getPage(0).getResources().getFont(COSName.getPDFName("F1"));
            // In the font's encoding code 0x41 names glyph A, so the U+FFFD entry is expected to
            // become A, while the valid n entry stays.
            assertEquals("A", font.toUnicode(0x41));
            assertEquals("n", font.toUnicode(0x6E));
            assertTrue(printed.contains("Character mappings repaired (were U+FFFD): 1"), printed);
        }
    }

    @Test
    void listRunsBecomeListsNumberedWithDecimal() throws Exception
    {
        TaggedPdf pdf = new TaggedPdf();
        PDPage page = pdf.page("", "Intro", "Eins", "Zwei", "Mitte", "Erstens");
        // Order is P, Bullet, Bullet, P, Nummer_Liste: the two Bullets form one run and the single
        // numbered paragraph forms another.
        COSDictionary document = pdf.el("Document", page, pdf.el("P", page, 0), pdf.el("Bullet", page, 1),
                pdf.el("Bullet", page, 2), pdf.el("P", page, 3), pdf.el("Nummer_Liste", page, 4));
        pdf.top(document);
        // Each line is a list kind, a tab, then a style name; the tag Nummer_Liste is expected to
        // match the name written with a space.
        String lists = side("lists.tsv", "bullet\tBullet\nnumbered\tNummer Liste\n");
        try (PDDocument out = fix(pdf, "", "", lists))
        {
            COSDictionary doc = all(out, "Document").get(0);
            // Each run becomes one L in place of its paragraphs, giving P L P L.
            assertEquals("P L P L", types(doc));
            List<COSDictionary> l = all(out, "L");
            assertEquals("LI LI", types(l.get(0)));
            // Second LI of the bullet list, whose first kid is expected to be an LBody.
            assertEquals("LBody", s(kids((COSDictionary) kids(l.get(0)).get(1)).get(0)));
            // Bullet lists are expected to carry no attribute, while the numbered list gets
            // ListNumbering Decimal.
            assertNull(l.get(0).getDictionaryObject(COSName.A));
            assertEquals("Decimal", ((COSDictionary) l.get(1).getDictionaryObject(COSName.A)).getNameAsString("ListNumbering"));
            assertTrue(printed.contains("List structures built (L/LI/LBody): 2"), printed);
        }
    }

    /** An Art with four paragraphs, the third starting the second article. */
    static TaggedPdf article() throws Exception
    {
        TaggedPdf pdf = new TaggedPdf();
        PDPage page = pdf.page("", "Erster Artikel beginnt", "Mehr Text hier", "Zweiter Artikel startet jetzt", "Schluss");
        // One Art holds all four P elements; the third paragraph's text starts the second article.
        pdf.top(pdf.el("Document", page, pdf.el("Art", page, pdf.el("P", page, 0), pdf.el("P", page, 1),
                pdf.el("P", page, 2), pdf.el("P", page, 3))));
        return pdf;
    }

    @Test
    void articleSplitIntoTitledArts() throws Exception
    {
        // Each line is a title, a tab, then the start of an article's text; "Zweiter Artikel
        // startet" is a prefix of the third paragraph.
        String arts = side("articles.tsv", "Eins\tErster Artikel\nZwei\tZweiter Artikel startet\n");
        try (PDDocument out = fix(article(), "", "", "", arts))
        {
            List<COSDictionary> art = all(out, "Art");
            assertEquals(2, art.size());
            assertEquals("Eins", art.get(0).getString(COSName.T));
            assertEquals("Zwei", art.get(1).getString(COSName.T));
            assertEquals("P P", types(art.get(0)));
            // The first P of the new Art is expected to have its /P parent pointer moved to that
            // Art.
            assertSame(art.get(1), ((COSDictionary) kids(art.get(1)).get(0)).getDictionaryObject(COSName.P));
            assertEquals("Art Art", types(all(out, "Document").get(0)));
        }
    }

    @Test
    void articleStartNotFoundLeavesTree() throws Exception
    {
        // One start text occurs nowhere, so the whole split is expected to be dropped, not half
        // applied.
        String arts = side("articles.tsv", "Eins\tErster Artikel\nZwei\tGibt es nirgends\n");
        try (PDDocument out = fix(article(), "", "", "", arts))
        {
            assertTrue(printed.contains("Article boundaries not found in the text - structure left untouched."), printed);
            COSDictionary art = all(out, "Art").get(0);
            assertEquals("P P P P", types(art));
            assertNull(art.getDictionaryObject(COSName.T));
        }
    }

    @Test
    void languageInjectedByTextMatch() throws Exception
    {
        TaggedPdf pdf = new TaggedPdf();
        PDPage page = pdf.page("", "Das Haus ist rot.", "The house is red.");
        pdf.top(pdf.el("Document", page, pdf.el("P", page, 0), pdf.el("P", page, 1)));
        // The match text differs from the paragraph in letter case and lacks the final period, yet
        // the second P is expected to get Lang en.
        String langs = side("langs.tsv", "en\tthe HOUSE is red\n");
        try (PDDocument out = fix(pdf, langs))
        {
            List<COSDictionary> p = all(out, "P");
            // The first P is not matched and is expected to get no /Lang.
            assertNull(p.get(0).getDictionaryObject(COSName.LANG));
            assertEquals("en", p.get(1).getString(COSName.LANG));
            assertTrue(printed.contains("Language changes tagged (Lang): 1"), printed);
        }
    }

    @Test
    void roleMapChainsFlattenedCyclesLeft() throws Exception
    {
        TaggedPdf pdf = new TaggedPdf();
        PDPage page = pdf.page("", "Titel", "Kreis");
        pdf.top(pdf.el("Titel", page, 0), pdf.el("Kreis", page, 1));
        COSDictionary roles = new COSDictionary();
        // Titel maps to Ueberschrift, which maps to H1, while Kreis and Ring map to each other in
        // a cycle.
        roles.setName("Titel", "Ueberschrift");
        roles.setName("Ueberschrift", "H1");
        roles.setName("Kreis", "Ring");
        roles.setName("Ring", "Kreis");
        pdf.root.setItem(COSName.ROLE_MAP, roles);
        try (PDDocument out = fix(pdf))
        {
            COSDictionary root = out.getDocumentCatalog().getStructureTreeRoot().getCOSObject();
            // The chain is expected to resolve so the element is renamed H1, and the cyclic
            // element keeps its type Kreis.
            assertEquals("H1 Kreis", types(root));
        }
    }

    @Test
    void captionBesideFigureRetagged() throws Exception
    {
        TaggedPdf pdf = new TaggedPdf();
        PDPage page = pdf.page("", "Bild", "Abb. 1: Ein Bild");
        pdf.top(pdf.el("Sect", page, pdf.el("Figure", page, 0), pdf.el("P", page, 1)));
        // The caption file lists caption texts one per line; the P next to the Figure matches the
        // first line exactly.
        String captions = side("captions.txt", "Abb. 1: Ein Bild\n");
        try (PDDocument out = fix(pdf, "", "", "", "", captions))
        {
            assertEquals("Figure Caption", types(all(out, "Sect").get(0)));
        }
    }

    @Test
    void noteMovesAfterItsReferenceAndEmptyReferenceGoes() throws Exception
    {
        TaggedPdf pdf = new TaggedPdf();
        // Texts: MCID 0 is the reference mark, MCID 1 the paragraph text, MCID 2 another paragraph
        // and MCID 3 the note.
        PDPage page = pdf.page("", "1", "Text mit Verweis", "Anderer Absatz", "1 Die Fussnote");
        COSDictionary ref = pdf.el("Reference", page, 0);
        COSDictionary p = pdf.el("P", page, ref, 1);
        COSDictionary note = pdf.el("Note", page, 3);
        // The second P also holds a Reference with no kids, and the Note sits at Document level
        // after both paragraphs.
        pdf.top(pdf.el("Document", page, p, pdf.el("P", page, 2, pdf.el("Reference", page)), note));
        try (PDDocument out = fix(pdf))
        {
            List<COSDictionary> ps = all(out, "P");
            // The Note is expected to move in right after its Reference and before MCID 1; the
            // empty Reference is expected to be removed, leaving the second P with only MCID 2.
            assertEquals("Reference Note COSInt{1}", types(ps.get(0)));
            assertSame(ps.get(0), all(out, "Note").get(0).getDictionaryObject(COSName.P));
            assertEquals("COSInt{2}", types(ps.get(1)));
            assertEquals("P P", types(all(out, "Document").get(0)));
        }
    }

    @Test
    void figuresSplitAcrossSpreadMerged() throws Exception
    {
        // Two pages with one Figure each; both figures share the Alt text Panorama.
        TaggedPdf pdf = new TaggedPdf();
        PDPage left = pdf.page("", "links");
        PDPage right = pdf.page("", "rechts");
        COSDictionary f1 = pdf.el("Figure", left, 0);
        COSDictionary f2 = pdf.el("Figure", right, 0);
        f1.setString(COSName.ALT, "Panorama");
        f2.setString(COSName.ALT, "Panorama");
        pdf.top(pdf.el("Document", null, f1, f2));
        try (PDDocument out = fix(pdf))
        {
            List<COSDictionary> figures = all(out, "Figure");
            assertEquals(1, figures.size());
            // The merged Figure is expected to hold two marked-content references, the second
            // pointing at page 1 through /Pg.
            List<COSBase> mcrs = kids(figures.get(0));
            assertEquals(2, mcrs.size());
            assertSame(out.getPage(1).getCOSObject(), ((COSDictionary) mcrs.get(1)).getDictionaryObject(COSName.PG));
            COSArray nums = (COSArray) ((COSDictionary) out.getDocumentCatalog().getStructureTreeRoot().getCOSObject()
                    .getDictionaryObject(COSName.PARENT_TREE)).getDictionaryObject(COSName.NUMS);
            // Page 1 got parent-tree key 1, since nums held two entries when it was added, so its
            // slot array is at index 3 and slot 0 must name the merged Figure.
            assertSame(figures.get(0), ((COSArray) nums.getObject(3)).getObject(0));
        }
    }

    @Test
    void figuresMoveOutOfParagraphs() throws Exception
    {
        TaggedPdf pdf = new TaggedPdf();
        PDPage page = pdf.page("", "Bild", "Text", "Bild zwei");
        // The first P holds a Figure plus MCID 1; the second P holds only a Figure.
        pdf.top(pdf.el("Document", page, pdf.el("P", page, pdf.el("Figure", page, 0), 1),
                pdf.el("P", page, pdf.el("Figure", page, 2))));
        try (PDDocument out = fix(pdf))
        {
            COSDictionary document = all(out, "Document").get(0);
            // Both figures are expected to move up into Document before their paragraphs; the
            // second P, left empty, is expected to disappear.
            assertEquals("Figure P Figure", types(document));
            for (COSBase kid : kids(document))
                assertSame(document, ((COSDictionary) kid).getDictionaryObject(COSName.P));
            assertTrue(printed.contains("Anchored objects moved out of headings/paragraphs: 2"), printed);
        }
    }

    @Test
    void messagesFileChangesPrintedLine() throws Exception
    {
        TaggedPdf pdf = new TaggedPdf();
        pdf.page("", "Text");
        // A properties file keyed by message name, with {n} standing for the count.
        String msgs = side("messages.properties", "fix.cidSets=CIDSet-Streams entfernt: {n}\n");
        // The empty string fills the langs slot so the messages file lands in args[3].
        run(pdf, "", msgs);
        assertTrue(printed.contains("CIDSet-Streams entfernt: 0"), printed);
        assertFalse(printed.contains("CIDSet streams removed"), printed);
    }

    @Test
    void fewerThanTwoArgumentsPrintUsageAndExit2() throws Exception
    {
        // Runs in a child JVM so the exit status can be read without ending the test JVM.
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "TagAllyFix", "nur-eins.pdf").start();
        // Standard error is read fully before waitFor, so a full pipe cannot block the child.
        String err = new String(p.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(2, p.waitFor());
        assertTrue(err.startsWith("Nutzung: TagAllyFix"), err);
    }

    @Test
    void xmpWithoutRdfEndsRunWithoutOutput() throws Exception
    {
        TaggedPdf pdf = new TaggedPdf();
        pdf.page("", "Text");
        PDMetadata meta = new PDMetadata(pdf.doc);
        // The XMP root has no rdf:RDF element inside.
        meta.importXMPMetadata("<x:xmpmeta xmlns:x=\"adobe:ns:meta/\"/>".getBytes(StandardCharsets.UTF_8));
        pdf.doc.getDocumentCatalog().setMetadata(meta);
        // The run is expected to throw before saving, so no out.pdf exists afterwards.
        assertThrows(Exception.class, () -> run(pdf));
        assertFalse(Files.exists(dir.resolve("out.pdf")));
    }

    @Test
    void missingSideFilesGiveZero() throws Exception
    {
        TaggedPdf pdf = article();
        // The same nonexistent path fills every side-file slot, the messages slot included.
        String none = dir.resolve("fehlt.tsv").toString();
        run(pdf, none, none, none, none, none);
        // Each count is expected to be 0 and printed with the default English texts.
        for (String line : new String[] { "Language changes tagged (Lang): 0", "List structures built (L/LI/LBody): 0",
                "Articles separated and named (Art/T): 0", "Image captions tagged as Caption: 0" })
            assertTrue(printed.contains(line), printed);
    }
}
