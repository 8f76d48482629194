/*
 * Loads a tagged PDF with PDFBox, applies a fixed sequence of in-place repairs to its catalog,
 * XMP, annotations, fonts, content streams and structure tree, prints a localized count for each
 * repair and saves the result to a second path. Most structure repairs walk the tree either
 * through PDFBox's PDStructureNode wrappers or directly over raw COS dictionaries via their /K,
 * /P, /S and /Pg entries, passing the effective page down so MCIDs can be resolved. The
 * text-matching repairs share the static LANG_TEXT map of per-page MCID text: fuelleTextKarte
 * fills it once for the first caller, and injectLanguages clears and rebuilds it. Optional inputs
 * come from positional arguments, and each repair that needs one returns 0 without it.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.PageMode;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDAttributeObject;
import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDMarkedContentReference;
import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDStructureElement;
import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDStructureNode;
import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDStructureTreeRoot;
import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.Revisions;
import org.apache.pdfbox.pdmodel.documentinterchange.markedcontent.PDMarkedContent;
import org.apache.pdfbox.pdmodel.documentinterchange.taggedpdf.PDTableAttributeObject;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDFontDescriptor;
import org.apache.pdfbox.pdmodel.font.PDSimpleFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.encoding.Encoding;
import org.apache.pdfbox.pdmodel.font.encoding.GlyphList;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.viewerpreferences.PDViewerPreferences;
import org.apache.pdfbox.text.PDFMarkedContentExtractor;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * TagAllyFix - automatic repairs for tagged PDF files.
 *
 * Implemented fixes:
 *  1. DisplayDocTitle = true
 *  2. XMP at catalog: add pdfuaid:part = 1
 *  3. Add descriptions (Contents) to link annotations without one
 *  4. Link annotations without /StructParent: wrapped in a Link struct element
 *  5. TH cells without a Scope attribute: Scope=Column
 *  6. Note tags without a unique ID get a unique ElementIdentifier
 *  7. Untagged vector paths and untagged forms wrapped as artifacts
 *  8. Top-level elements whose Lang deviates from the catalog Lang get the catalog Lang
 *  9. Remove CIDSet from font descriptors
 * 10. Bookmark titles cleaned, bookmarks panel shown on opening
 * 11. ToUnicode entries mapping to U+FFFD repaired via the glyph name
 * 12. List tags -> L/LI/LBody (numbered lists with ListNumbering) -- opt-in, requires a list TSV
 * 13. Separate an Art element into several Art elements with title
 *     -- opt-in, requires an article-boundary map
 * 14. Language injection: language changes tagged by text match (Lang)
 *     -- opt-in, requires a TSV (lang<TAB>text)
 * 15. Role mappings flattened to standard tags
 * 16. Image captions tagged as Caption -- opt-in, requires a caption list
 * 17. Footnotes placed after their reference
 * 18. Images split across a spread merged into one Figure
 * 19. Anchored objects moved out of headings/paragraphs
 */
public class TagAllyFix
{
    /**
     * Namespace URIs used to find rdf:RDF in the catalog XMP and to detect or create the
     * pdfuaid:part element.
     */
    private static final String RDF_NS = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
    private static final String UAID_NS = "http://www.aiim.org/pdfua/ns/id/";

    /**
     * Message table, empty unless main loads a properties file from args[3]; every lookup in t
     * falls back to the built-in English text when a key is missing.
     */
    static java.util.Properties STR = new java.util.Properties();
    /**
     * Looks up key k in STR, falling back to fb, then replaces each {name} placeholder using kv as
     * alternating name/value pairs. Example: t("x", "Saved: {file}", "file", "a.pdf") gives
     * "Saved: a.pdf" when STR has no key x. An unpaired trailing element in kv is ignored because
     * the loop needs i + 1 < kv.length.
     */
    static String t(String k, String fb, Object... kv)
    {
        String v = STR.getProperty(k, fb);
        for (int i = 0; i + 1 < kv.length; i += 2)
            v = v.replace("{" + kv[i] + "}", String.valueOf(kv[i + 1]));
        return v;
    }

    /**
     * Positional arguments are input, output, language TSV, properties file, list TSV, article map
     * and caption list; each optional one is read only when the array is long enough to hold it.
     */
    public static void main(String[] args) throws Exception
    {
        // With fewer than two arguments the program prints usage and exits with status 2 before
        // touching any file.
        if (args.length < 2)
        {
            System.err.println("Nutzung: TagAllyFix eingabe.pdf ausgabe.pdf [sprachen.tsv] [sprache.properties]");
            System.exit(2);
        }
        // Messages and page texts of an earlier call in the same JVM are dropped.
        STR.clear();
        LANG_TEXT.clear();
        // The properties file is read as UTF-8 so translated messages keep non-ASCII characters;
        // any failure while reading it is swallowed and the English fallbacks are used.
        if (args.length > 3 && args[3] != null && !args[3].isEmpty())
            try (java.io.Reader fr = new java.io.InputStreamReader(
                    new java.io.FileInputStream(args[3]), java.nio.charset.StandardCharsets.UTF_8))
            { STR.load(fr); } catch (Exception ignore) {}
        // The document stays open through every repair and is closed by try-with-resources after
        // saving; an exception from loading, or from a repair that lets it propagate such as
        // fixPdfUaIdentifier or artifactUntaggedPaths, ends main without saving.
        try (PDDocument doc = Loader.loadPDF(new File(args[0])))
        {
            PDDocumentCatalog catalog = doc.getDocumentCatalog();
            fixDisplayDocTitle(catalog);
            System.out.println(t("fix.bookmarks", "Bookmark titles cleaned, bookmarks panel shown on opening: {n}", "n", fixBookmarks(catalog)));
            fixPdfUaIdentifier(doc, catalog);
            System.out.println(t("fix.toUnicode", "Character mappings repaired (were U+FFFD): {n}", "n", fixToUnicodeReplacement(doc)));
            System.out.println(t("fix.cidSets", "CIDSet streams removed: {n}", "n", fixCidSets(doc)));
            System.out.println(t("fix.links", "Link annotations given a description (Contents): {n}", "n", fixLinkAnnotations(doc)));
            System.out.println(t("fix.orphanLinks", "Orphaned link annotations wrapped in Link elements: {n}", "n", fixOrphanLinks(doc)));
            System.out.println(t("fix.thScope", "TH cells given a Scope attribute: {n}", "n", fixThScope(catalog)));
            System.out.println(t("fix.noteIds", "Note tags given a unique ID: {n}", "n", fixNoteIds(catalog)));
            System.out.println(t("fix.paths", "Untagged vector paths wrapped as artifacts: {n}", "n", artifactUntaggedPaths(doc)));
            System.out.println(t("fix.rootLang", "Root language of the tag structure corrected: {n}", "n", fixRootLanguage(catalog)));
            System.out.println(t("fix.lists", "List structures built (L/LI/LBody): {n}", "n", structureLists(catalog, args.length > 4 ? args[4] : null)));
            System.out.println(t("fix.roleMap", "Role mappings flattened (style names -> standard tags): {n}", "n", flattenRoleMap(catalog)));
            System.out.println(t("fix.captions", "Image captions tagged as Caption: {n}", "n", structureCaptions(doc, catalog, args.length > 6 ? args[6] : null)));
            System.out.println(t("fix.footnotes", "Footnotes placed with their reference again: {n}", "n", repairFootnotePairs(doc, catalog)));
            // hoistAnchoredGroups runs before mergeSpreadFigures even though its count is printed
            // after, so Figures moved out of paragraphs are already siblings when the merge looks
            // for adjacent Figures.
            int anchorHoist = hoistAnchoredGroups(doc, catalog);
            int spaltenFig = mergeSpreadFigures(catalog);
            System.out.println(t("fix.spreadFigures", "Images across a spread merged into one figure: {n}", "n", spaltenFig));
            System.out.println(t("fix.anchorHoist", "Anchored objects moved out of headings/paragraphs: {n}", "n", anchorHoist));
            // structureArticles returns -1 when an article start text is not found, which is
            // reported with its own message instead of a count.
            int arts = structureArticles(doc, catalog, args.length > 5 ? args[5] : null);
            if (arts < 0)
                System.out.println(t("fix.articlesUnmatched", "Article boundaries not found in the text - structure left untouched.", "n", "0"));
            else
                System.out.println(t("fix.articles", "Articles separated and named (Art/T): {n}", "n", arts));
            // Language injection runs last among the structure repairs; it clears and rebuilds
            // LANG_TEXT, so the earlier text matches used the map as fuelleTextKarte first filled
            // it.
            System.out.println(t("fix.langInject", "Language changes tagged (Lang): {n}", "n", injectLanguages(doc, catalog, args.length > 2 ? args[2] : null)));
            doc.save(args[1]);
            System.out.println(t("fix.saved", "Saved: {file}", "file", args[1]));
        }
    }

    // =================================================================
    //  Language injection (opt-in)
    // =================================================================

    /** Page -> (MCID -> marked-content text). */
    private static final java.util.Map<COSBase, java.util.Map<Integer, StringBuilder>> LANG_TEXT = new java.util.HashMap<>();

    /**
     * Switches the language per leaf element of the tag structure by
     * matching the element's marked-content text. The TSV consists of
     * lang<TAB>text lines. Conservative: set only on exact matches.
     */
    private static int injectLanguages(PDDocument doc, PDDocumentCatalog catalog, String tsv)
    {
        // Any exception from reading the TSV or walking the tree is caught below, reported through
        // fix.langSkipped, and yields a count of 0.
        try
        {
        if (tsv == null || !new File(tsv).exists()) return 0;
        java.util.Map<String, String> fragments = new java.util.HashMap<>();
        for (String line : java.nio.file.Files.readAllLines(new File(tsv).toPath(),
                java.nio.charset.StandardCharsets.UTF_8))
        {
            // Only the first tab splits a line, so the text part may itself contain tabs; lines
            // without a tab or starting with one are skipped.
            int tab = line.indexOf('\t');
            if (tab <= 0) continue;
            String lang = line.substring(0, tab).trim();
            // Keys are normalised with normText, so whitespace, punctuation and case do not
            // matter; keys shorter than six letters or digits are dropped, and for duplicate texts
            // the first language wins through putIfAbsent. Example: "de<TAB>Das Haus." stores key
            // "dashaus" with language de.
            String key = normText(line.substring(tab + 1));
            if (!lang.isEmpty() && key.length() >= 6) fragments.putIfAbsent(key, lang);
        }
        PDStructureTreeRoot root = catalog.getStructureTreeRoot();
        if (fragments.isEmpty() || root == null) return 0;

        // Discards text left by fuelleTextKarte from an earlier repair, then re-extracts
        // marked-content text for every page, keyed by the page's COS dictionary so structure
        // elements can look it up through their /Pg.
        LANG_TEXT.clear();
        for (PDPage page : doc.getPages())
        {
            // A page whose content cannot be processed is left out of the map, so its MCIDs later
            // resolve to empty text and never match.
            try
            {
                PDFMarkedContentExtractor ex = new PDFMarkedContentExtractor();
                ex.processPage(page);
                java.util.Map<Integer, StringBuilder> map = new java.util.HashMap<>();
                for (PDMarkedContent mc : ex.getMarkedContents())
                    collectMcText(mc, map);
                LANG_TEXT.put(page.getCOSObject(), map);
            }
            catch (Exception ignore) { }
        }
        // n is a one-element array so the recursive langWalk can increment one shared counter
        // while returning the collected text.
        int[] n = { 0 };
        // Only structure elements directly under the root start a walk, each with no inherited
        // page.
        for (Object k : root.getKids())
            if (k instanceof PDStructureElement)
                langWalk((PDStructureElement) k, null, fragments, n);
        return n[0];
        }
        catch (Exception e)
        {
            System.out.println(t("fix.langSkipped", "Language injection skipped: {msg}", "msg", e.getMessage()));
            return 0;
        }
    }

    /**
     * Concatenates the Unicode of all text positions in mc, including nested marked content in
     * order, and appends the result under mc's MCID when it has one (MCID >= 0). Nested text
     * therefore appears both under its own MCID and under the enclosing one. The text is returned
     * so the recursion can add it to the parent's text.
     */
    private static String collectMcText(PDMarkedContent mc, java.util.Map<Integer, StringBuilder> map)
    {
        StringBuilder sb = new StringBuilder();
        for (Object o : mc.getContents())
        {
            if (o instanceof org.apache.pdfbox.text.TextPosition)
                sb.append(((org.apache.pdfbox.text.TextPosition) o).getUnicode());
            else if (o instanceof PDMarkedContent)
                sb.append(collectMcText((PDMarkedContent) o, map));
        }
        int mcid = mc.getMCID();
        if (mcid >= 0)
            map.computeIfAbsent(mcid, mm -> new StringBuilder()).append(sb);
        return sb.toString();
    }

    /**
     * Returns the extracted text of an MCID on a page, or an empty string when the page is null,
     * was not extracted or has no such MCID, so callers can append without null checks.
     */
    private static String mcLookup(COSBase page, int mcid)
    {
        if (page == null) return "";
        java.util.Map<Integer, StringBuilder> map = LANG_TEXT.get(page);
        StringBuilder sb = map == null ? null : map.get(mcid);
        return sb == null ? "" : sb.toString();
    }

    /** text without whitespace/punctuation, lowercase. */
    private static String normText(String s)
    {
        // Keeps only letters and digits, lowercased, working on code points so characters outside
        // the BMP stay intact. Example: "Hello, World 2!" becomes "helloworld2"; a string of only
        // punctuation becomes empty.
        StringBuilder sb = new StringBuilder();
        s.codePoints().forEach(cp -> {
            if (Character.isLetterOrDigit(cp)) sb.appendCodePoint(Character.toLowerCase(cp));
        });
        return sb.toString();
    }

    /** Returns the collected text of the element. */
    private static String langWalk(PDStructureElement el, COSBase inheritedPage, java.util.Map<String, String> fragments, int[] n)
    {
        // An element's own /Pg overrides the inherited page; an exception while reading it keeps
        // the inherited page.
        COSBase pg = inheritedPage;
        try { if (el.getPage() != null) pg = el.getPage().getCOSObject(); } catch (Exception ignore) { }
        StringBuilder sb = new StringBuilder();
        // The counter value before visiting the kids is remembered; if any descendant matched,
        // this element is not tested, so only the innermost matching elements receive a language.
        int samplesBefore = n[0];
        for (Object k : el.getKids())
        {
            // Integer kids are MCIDs on the current page, while marked-content references may name
            // their own page.
            if (k instanceof Integer)
                sb.append(mcLookup(pg, (Integer) k));
            else if (k instanceof PDMarkedContentReference)
            {
                PDMarkedContentReference ref = (PDMarkedContentReference) k;
                COSBase rpg = pg;
                try { if (ref.getPage() != null) rpg = ref.getPage().getCOSObject(); } catch (Exception ignore) { }
                sb.append(mcLookup(rpg, ref.getMCID()));
            }
            else if (k instanceof PDStructureElement)
                sb.append(langWalk((PDStructureElement) k, pg, fragments, n));
        }
        String t = sb.toString();
        // Treat independently as a leaf only if no separate sample was
        // taken further below (leaf-only).
        if (n[0] == samplesBefore)
        {
            // Example: element text "Das Haus." normalises to "dashaus"; if the TSV maps that key
            // to de, the element gets Lang de unless it already has de in any case, and it is
            // counted even when its Lang was already correct.
            String norm = normText(t);
            String lang = norm.length() >= 6 ? fragments.get(norm) : null;
            if (lang != null)
            {
                String cur = el.getLanguage();
                if (cur == null || !cur.equalsIgnoreCase(lang))
                    el.setLanguage(lang);
                n[0]++;
            }
        }
        // The full text, including that of matched descendants, is returned so every ancestor
        // builds its text from all content below it.
        return t;
    }

    // =================================================================
    //  Flatten role map
    // =================================================================

    /** Standard tags that do not need a key in the role map. */
    private static final java.util.Set<String> STANDARD_TYPES = new java.util.HashSet<>(java.util.Arrays.asList(
            "Document", "Part", "Art", "Sect", "Div", "BlockQuote", "Caption", "TOC", "TOCI", "Index",
            "NonStruct", "Private", "P", "H", "H1", "H2", "H3", "H4", "H5", "H6",
            "L", "LI", "Lbl", "LBody", "Table", "TR", "TH", "TD", "THead", "TBody", "TFoot",
            "Span", "Quote", "Note", "Reference", "BibEntry", "Code", "Link", "Annot",
            "Ruby", "RB", "RT", "RP", "Warichu", "WT", "WP", "Figure", "Formula", "Form"));

    /**
     * Runs only when the structure tree root has a non-empty role map, and returns the number of
     * elements whose /S was rewritten.
     */
    private static int flattenRoleMap(PDDocumentCatalog catalog)
    {
        PDStructureTreeRoot root = catalog.getStructureTreeRoot();
        if (root == null) return 0;
        java.util.Map<String, Object> rm = root.getRoleMap();
        if (rm == null || rm.isEmpty()) return 0;
        return flattenNode(root, rm);
    }

    /**
     * Recursively visits every structure element under node, replacing a non-standard /S with the
     * standard type its role-map chain leads to.
     */
    private static int flattenNode(PDStructureNode node, java.util.Map<String, Object> roleMap)
    {
        int n = 0;
        for (Object k : node.getKids())
        {
            if (!(k instanceof PDStructureElement)) continue;
            PDStructureElement el = (PDStructureElement) k;
            String s = el.getStructureType();
            // Elements already using a standard type are left alone, even if the role map lists
            // that type as a key.
            if (s != null && !STANDARD_TYPES.contains(s))
            {
                String target = s;
                // Follows role-map chains for at most five steps, which also ends cycles. Example:
                // with MyHead mapped to Heading1 and Heading1 mapped to H1, MyHead resolves to H1
                // after two steps. If the walk does not end on a standard type, the element stays
                // unchanged.
                int guard = 0;
                while (guard++ < 5 && roleMap.containsKey(target))
                    target = String.valueOf(roleMap.get(target));
                if (STANDARD_TYPES.contains(target))
                {
                    // Only /S is rewritten; the role map entries are not removed.
                    el.getCOSObject().setName(COSName.S, target);
                    n++;
                }
            }
            // Every element is descended into, whether it was changed or not.
            n += flattenNode(el, roleMap);
        }
        return n;
    }

    // =================================================================
    //  Link annotations without /StructParent: wrap in a Link struct element
    // =================================================================

    private static int fixOrphanLinks(PDDocument doc)
    {
        // Needs a structure tree root, a first top-level element to attach to, and a parent tree
        // with a /Nums array; if any is missing nothing changes and 0 is returned.
        PDStructureTreeRoot root = doc.getDocumentCatalog().getStructureTreeRoot();
        if (root == null) return 0;
        COSDictionary rootDict = root.getCOSObject();
        // first top struct elem as parent (typically <Document>)
        COSDictionary firstTop = null;
        // The root's /K may be a single dictionary or an array; for an array only its first entry
        // serves as parent of the new Link elements.
        COSBase kids = rootDict.getDictionaryObject(COSName.K);
        if (kids instanceof COSDictionary) firstTop = (COSDictionary) kids;
        else if (kids instanceof COSArray && ((COSArray) kids).size() > 0)
        {
            COSBase b = ((COSArray) kids).getObject(0);
            if (b instanceof COSDictionary) firstTop = (COSDictionary) b;
        }
        if (firstTop == null) return 0;
        if (!(rootDict.getDictionaryObject(COSName.PARENT_TREE) instanceof COSDictionary)) return 0;
        COSDictionary pt = (COSDictionary) rootDict.getDictionaryObject(COSName.PARENT_TREE);
        // with a /Kids tree, new entries go into the last kid
        COSBase ptKids = pt.getDictionaryObject(COSName.KIDS);
        // When the parent tree has /Kids, new entries go into the last kid's /Nums; if that kid
        // has no /Nums array the method returns 0.
        if (ptKids instanceof COSArray && ((COSArray) ptKids).size() > 0)
        {
            COSBase last = ((COSArray) ptKids).getObject(((COSArray) ptKids).size() - 1);
            if (last instanceof COSDictionary) pt = (COSDictionary) last;
        }
        COSArray nums = pt.getDictionaryObject(COSName.NUMS) instanceof COSArray
                ? (COSArray) pt.getDictionaryObject(COSName.NUMS) : null;
        if (nums == null) return 0;

        // The next key comes from /ParentTreeNextKey; when absent it is one more than the largest
        // numeric key in the chosen /Nums array. Example: keys 0, 1 and 4 give 5; an empty array
        // gives 0.
        int nextKey = rootDict.getInt(COSName.PARENT_TREE_NEXT_KEY, -1);
        if (nextKey < 0)
        {
            int m = 0;
            for (int i = 0; i + 1 < nums.size(); i += 2)
            {
                COSBase key = nums.getObject(i);
                if (key instanceof COSNumber) m = Math.max(m, ((COSNumber) key).intValue() + 1);
            }
            nextKey = m;
        }
        int fixed = 0;
        for (PDPage page : doc.getPages())
        {
            java.util.List<PDAnnotation> annos;
            // Pages whose annotations cannot be read are skipped.
            try { annos = page.getAnnotations(); }
            catch (IOException e) { continue; }
            for (PDAnnotation a : annos)
            {
                if (!(a instanceof PDAnnotationLink)) continue;
                COSDictionary annotDict = a.getCOSObject();
                // Link annotations that already have a /StructParent are treated as tagged and
                // left alone.
                if (annotDict.containsKey(COSName.STRUCT_PARENT)) continue;
                // /K = OBJR dict Obj -> annot
                COSDictionary objr = new COSDictionary();
                objr.setItem(COSName.TYPE, COSName.getPDFName("OBJR"));
                objr.setItem(COSName.getPDFName("Obj"), annotDict);
                objr.setItem(COSName.getPDFName("Pg"), page.getCOSObject());
                // new StructElem /S /Link
                COSDictionary linkElem = new COSDictionary();
                linkElem.setItem(COSName.TYPE, COSName.getPDFName("StructElem"));
                linkElem.setItem(COSName.S, COSName.getPDFName("Link"));
                // The new Link's /P is the first top-level element, and it is appended after that
                // element's existing kids, so in reading order it follows all existing content.
                linkElem.setItem(COSName.P, firstTop);
                linkElem.setItem(COSName.getPDFName("Pg"), page.getCOSObject());
                linkElem.setItem(COSName.K, objr);
                // first top: K can be dict or array
                COSBase topK = firstTop.getDictionaryObject(COSName.K);
                COSArray topKids;
                if (topK instanceof COSArray) topKids = (COSArray) topK;
                else
                {
                    topKids = new COSArray();
                    if (topK != null) topKids.add(topK);
                    firstTop.setItem(COSName.K, topKids);
                }
                topKids.add(linkElem);
                // annot.StructParent = nextKey; nums.add(nextKey, linkElem)
                annotDict.setInt(COSName.STRUCT_PARENT, nextKey);
                nums.add(COSInteger.get(nextKey));
                nums.add(linkElem);
                // raise the upper limit to nextKey
                COSBase limits = pt.getDictionaryObject(COSName.LIMITS);
                if (limits instanceof COSArray && ((COSArray) limits).size() == 2)
                    ((COSArray) limits).set(1, COSInteger.get(nextKey));
                nextKey++;
                fixed++;
            }
        }
        // The next free key is stored so later additions continue after the keys assigned here; it
        // is written even when no link was changed.
        rootDict.setInt(COSName.PARENT_TREE_NEXT_KEY, nextKey);
        return fixed;
    }

    // =================================================================
    //  Set root language on deviating top-level elements
    // =================================================================

    private static int fixRootLanguage(PDDocumentCatalog catalog)
    {
        // Uses the catalog /Lang as reference; without it there is nothing to compare and nothing
        // changes.
        String root = catalog.getLanguage();
        if (root == null || root.isEmpty()) return 0;
        PDStructureTreeRoot str = catalog.getStructureTreeRoot();
        if (str == null) return 0;
        int n = 0;
        // Only direct kids of the structure tree root are checked; deeper elements keep their own
        // Lang.
        for (Object k : str.getKids())
        {
            if (!(k instanceof PDStructureElement)) continue;
            PDStructureElement el = (PDStructureElement) k;
            String lang = el.getLanguage();
            // The comparison ignores case, so en-US and EN-US count as equal.
            if (lang == null || lang.isEmpty() || lang.equalsIgnoreCase(root)) continue;
            // lang differs from root -> set it. The other direction (element
            // empty but root set) is inheritance and is no violation.
            System.out.println(t("fix.rootLangDetail", "  {type}: Lang {from} → {to}", "type", el.getStructureType(), "from", lang, "to", root));
            el.setLanguage(root);
            n++;
        }
        return n;
    }

    // =================================================================
    //  Show DisplayDocTitle
    // =================================================================

    private static void fixDisplayDocTitle(PDDocumentCatalog catalog)
    {
        // Creates an empty viewer-preferences dictionary when the catalog has none, so the flag
        // can be set in every case; the message is printed each time.
        PDViewerPreferences vp = catalog.getViewerPreferences();
        if (vp == null)
        {
            vp = new PDViewerPreferences(new COSDictionary());
            catalog.setViewerPreferences(vp);
        }
        vp.setDisplayDocTitle(true);
        System.out.println(t("fix.displayDocTitle", "ViewerPreferences/DisplayDocTitle = true"));
    }

    // =================================================================
    //  Add pdfuaid:part to the XMP
    // =================================================================

    private static void fixPdfUaIdentifier(PDDocument doc, PDDocumentCatalog catalog) throws Exception
    {
        // Parses the existing catalog XMP, or builds a minimal x:xmpmeta/rdf:RDF skeleton when
        // there is none, adds a pdfuaid:part element with value 1 unless one exists, serialises
        // the DOM and replaces the catalog metadata with a new stream.
        PDMetadata meta = catalog.getMetadata();
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Namespace awareness is required for the getElementsByTagNameNS lookups below to find
        // rdf:RDF and pdfuaid:part.
        dbf.setNamespaceAware(true);
        // the XMP comes from the input file: do not resolve external entities
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        dbf.setXIncludeAware(false);
        dbf.setExpandEntityReferences(false);
        DocumentBuilder db = dbf.newDocumentBuilder();

        Document xmp;
        if (meta != null)
        {
            // The raw metadata bytes are parsed; malformed XML throws, and since main does not
            // catch it, the run stops before saving.
            xmp = db.parse(new java.io.ByteArrayInputStream(meta.toByteArray()));
        }
        else
        {
            xmp = db.newDocument();
            // The skeleton holds just the meta root and an empty rdf:RDF, enough for the
            // description added below.
            Element xmpmeta = xmp.createElementNS("adobe:ns:meta/", "x:xmpmeta");
            xmp.appendChild(xmpmeta);
            xmpmeta.appendChild(xmp.createElementNS(RDF_NS, "rdf:RDF"));
        }

        NodeList rdfList = xmp.getElementsByTagNameNS(RDF_NS, "RDF");
        // Metadata without any rdf:RDF element ends the whole run with an exception.
        if (rdfList.getLength() == 0)
            throw new Exception("XMP enthält kein rdf:RDF-Element");
        // Only the first rdf:RDF element receives the new description.
        Element rdf = (Element) rdfList.item(0);

        // Any pdfuaid:part in the namespace counts, whatever its value, and an existing one is
        // never changed.
        boolean hasPart = xmp.getElementsByTagNameNS(UAID_NS, "part").getLength() > 0;
        if (!hasPart)
        {
            // A separate rdf:Description with an empty rdf:about is appended instead of editing an
            // existing description.
            Element desc = xmp.createElementNS(RDF_NS, "rdf:Description");
            desc.setAttributeNS(RDF_NS, "rdf:about", "");
            Element part = xmp.createElementNS(UAID_NS, "pdfuaid:part");
            part.setTextContent("1");
            desc.appendChild(part);
            rdf.appendChild(desc);
            System.out.println(t("fix.xmpAdded", "XMP: pdfuaid:part = 1 added"));
        }
        else
        {
            System.out.println(t("fix.xmpPresent", "XMP: pdfuaid:part already present"));
        }

        Transformer tf = TransformerFactory.newInstance().newTransformer();
        // The XML declaration is left out so that the packet instruction added below can come
        // first.
        tf.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        tf.transform(new DOMSource(xmp), new StreamResult(bos));

        // If the serialised text has no xpacket instruction, start and end instructions are
        // wrapped around it; text that already has one is kept as it is.
        String xml = bos.toString("UTF-8");
        if (!xml.contains("<?xpacket"))
            xml = "<?xpacket begin=\"\uFEFF\" id=\"W5M0MpCehiHzreSzNTczkc9d\"?>" + xml + "<?xpacket end=\"w\"?>";

        // A new metadata stream replaces the old one in the catalog rather than rewriting the old
        // stream's data.
        PDMetadata newMeta = new PDMetadata(doc);
        newMeta.importXMPMetadata(xml.getBytes("UTF-8"));
        catalog.setMetadata(newMeta);
    }

    // =================================================================
    //  Add descriptions to link annotations
    // =================================================================

    private static int fixLinkAnnotations(PDDocument doc)
    {
        // For every link annotation with missing or empty /Contents, sets /Contents to the URI of
        // its URI action, or to a fixed internal-reference label when there is no URI action or
        // its URI is empty. Existing non-empty /Contents are kept.
        int fixed = 0;
        for (PDPage page : doc.getPages())
        {
            try
            {
                for (PDAnnotation annot : page.getAnnotations())
                {
                    if (!(annot instanceof PDAnnotationLink)) continue;
                    String contents = annot.getContents();
                    if (contents != null && !contents.isEmpty()) continue;

                    String uri = null;
                    // Errors while reading the action are ignored and lead to the fixed label.
                    try
                    {
                        PDAction action = ((PDAnnotationLink) annot).getAction();
                        if (action instanceof PDActionURI)
                            uri = ((PDActionURI) action).getURI();
                    }
                    catch (Exception ignore) { /* Sonderaktionen nicht lesbar */ }

                    if (uri == null || uri.isEmpty()) uri = "Interner Verweis";
                    annot.setContents(uri);
                    fixed++;
                }
            }
            catch (Exception e)
            {
                // An error aborts only the rest of that page; annotations changed earlier on the
                // page keep their new /Contents.
                System.err.println("Anmerkungen einer Seite übersprungen: " + e.getMessage());
            }
        }
        return fixed;
    }

    // =================================================================
    //  Give TH cells a Scope attribute
    // =================================================================

    private static int fixThScope(PDDocumentCatalog catalog)
    {
        // Returns 0 without a structure tree; otherwise the count of Scope attributes added
        // anywhere in the tree.
        PDStructureTreeRoot root = catalog.getStructureTreeRoot();
        if (root == null) return 0;
        return walkThScope(root);
    }

    /**
     * Recursively visits every structure element; a TH without a Scope key in any attribute object
     * gets a new Table attribute object with Scope Column. The recursion continues after an
     * exception, so one unreadable TH does not stop the walk.
     */
    private static int walkThScope(PDStructureNode node)
    {
        int n = 0;
        for (Object k : node.getKids())
        {
            if (!(k instanceof PDStructureElement)) continue;
            PDStructureElement el = (PDStructureElement) k;
            try
            {
                String type = el.getStructureType();
                if ("TH".equals(type))
                {
                    boolean hasScope = false;
                    try
                    {
                        // Every attribute revision is checked regardless of its owner, so a Scope
                        // key in any attribute dictionary counts.
                        Revisions<PDAttributeObject> attrs = el.getAttributes();
                        for (int i = 0; i < attrs.size(); i++)
                        {
                            PDAttributeObject a = attrs.getObject(i);
                            if (a != null && a.getCOSObject().containsKey(COSName.getPDFName("Scope")))
                                hasScope = true;
                        }
                    }
                    catch (Exception ignore) { /* unreadable attribute */ }

                    // If the attributes could not be read, hasScope stays false and a Scope
                    // attribute is added anyway.
                    if (!hasScope)
                    {
                        PDTableAttributeObject scope = new PDTableAttributeObject();
                        // Column scope is used for every added attribute; row headers are not
                        // distinguished.
                        scope.setScope(PDTableAttributeObject.SCOPE_COLUMN);
                        el.addAttribute(scope);
                        n++;
                    }
                }
            }
            catch (Exception e)
            {
                System.err.println("TH-Element übersprungen: " + e.getMessage());
            }
            n += walkThScope(el);
        }
        return n;
    }

    // =================================================================
    //  Structure list items into L/LI/LBody
    // =================================================================

    /**
     * Groups consecutive elements with a list tag into list structures
     * L -> LI -> LBody (numbered lists get ListNumbering=Decimal). File
     * TSV: TYPE<TAB>tag, TYPE "numbered" for numbered lists, anything else
     * for bullet lists.
     */
    private static int structureLists(PDDocumentCatalog catalog, String listTsv)
    {
        // Returns 0 when no list TSV path is given.
        if (listTsv == null || listTsv.isEmpty()) return 0;
        java.util.Set<String> bullets = new java.util.HashSet<>();
        java.util.Set<String> numbered = new java.util.HashSet<>();
        try
        {
            for (String line : java.nio.file.Files.readAllLines(new File(listTsv).toPath(),
                    java.nio.charset.StandardCharsets.UTF_8))
            {
                // Each line is TYPE<TAB>tag, and whitespace runs in the tag become underscores, so
                // "Bullet List" in the file is compared against /S names as "Bullet_List".
                int tab = line.indexOf('\t');
                if (tab < 0) continue;
                String type = line.substring(0, tab).trim();
                String tag = line.substring(tab + 1).trim().replaceAll("\\s+", "_");
                if (tag.isEmpty()) continue;
                // Type "numbered" goes to the numbered set and any other type to bullets; a tag
                // listed under both is in both sets, and later numbered.contains decides the
                // numbering.
                if ("numbered".equals(type)) numbered.add(tag); else bullets.add(tag);
            }
        }
        catch (IOException e)
        {
            // Only an IOException is caught here; it is reported and yields 0.
            System.err.println("Listen-TSV nicht lesbar: " + e.getMessage());
            return 0;
        }
        if (bullets.isEmpty() && numbered.isEmpty()) return 0;
        PDStructureTreeRoot root = catalog.getStructureTreeRoot();
        // The walk starts at the root's COS dictionary, so the root's own kids can be grouped too.
        return root == null ? 0 : walkLists(root.getCOSObject(), bullets, numbered);
    }

    /**
     * Groups consecutive kids of parent whose /S is a list tag into new L elements and rewrites
     * parent's /K; returns groups built here and in all descendants.
     */
    private static int walkLists(COSDictionary parent, java.util.Set<String> bullets, java.util.Set<String> numbered)
    {
        COSBase kBase = parent.getDictionaryObject(COSName.K);
        java.util.List<COSDictionary> kids = new java.util.ArrayList<>();
        if (kBase instanceof COSDictionary)
            kids.add((COSDictionary) kBase);
        else if (kBase instanceof COSArray)
        {
            COSArray arr = (COSArray) kBase;
            for (int i = 0; i < arr.size(); i++)
            {
                COSBase b = arr.getObject(i);
                // Non-dictionary entries such as MCIDs get a null placeholder so indexes stay
                // aligned with the original array.
                if (b instanceof COSDictionary) kids.add((COSDictionary) b); else kids.add(null);
            }
        }
        else
            return 0;

        // first recurse into children that are not list items themselves
        int n = 0;
        // Non-list children are processed first, so nested lists are grouped before this level is
        // rewritten; list-tagged elements are not entered, so lists inside them are not grouped.
        for (COSDictionary c : kids)
            if (c != null && typName(c) != null
                    && !bullets.contains(typName(c)) && !numbered.contains(typName(c)))
                n += walkLists(c, bullets, numbered);

        // group consecutive runs
        java.util.List<COSBase> out = new java.util.ArrayList<>();
        java.util.List<COSDictionary> run = new java.util.ArrayList<>();
        String runType = null;
        COSArray kidsArr = (kBase instanceof COSArray) ? (COSArray) kBase : null;
        // Runs one step past the end with c null, which closes a run still open at the end.
        // Example: kids [P, Bullet, Bullet, P, Bullet], with Bullet a bullet tag, become [P, L
        // with two items, P, L with one item] and n = 2.
        for (int i = 0; i <= kids.size(); i++)
        {
            COSDictionary c = i < kids.size() ? kids.get(i) : null;
            String type = c == null ? null : typName(c);
            boolean inList = type != null && (bullets.contains(type) || numbered.contains(type));
            // A run continues only while the /S name stays identical; a different list tag closes
            // the current run and starts a new one, so two adjacent different tags yield two
            // separate L elements.
            if (inList && type.equals(runType))
            {
                run.add(c);
                continue;
            }
            // close current run
            if (!run.isEmpty())
            {
                out.add(baueListe(parent, run, numbered.contains(runType)));
                n++;
                run.clear();
                runType = null;
            }
            if (inList)
            {
                run.add(c);
                runType = type;
            }
            else if (i < kids.size())
                out.add(c != null ? c : kidsArr == null ? null : kidsArr.getObject(i));
        }

        // n also counts groups built in recursive calls, so a parent whose descendants changed is
        // rewritten from out as well, which reproduces its unchanged kids; a single-dictionary /K
        // becomes a one-entry array.
        if (n > 0)
        {
            // write new K (only if anything changed)
            COSArray newKids = new COSArray();
            // For an array every entry of out is copied; non-dictionary entries were taken from
            // the original array at their index.
            if (kidsArr != null)
            {
                // rebuild from out: existing entries stay as-is, new L dicts are included
                for (COSBase o : out)
                    if (o != null) newKids.add(o);
            }
            else if (!out.isEmpty() && out.get(0) instanceof COSDictionary)
                newKids.add(out.get(0));
            parent.setItem(COSName.K, newKids);
        }
        return n;
    }

    /**
     * Returns the /S name, or null when /S is missing or not a name, which callers treat as no
     * structure type.
     */
    private static String typName(COSDictionary c)
    {
        COSBase s = c.getDictionaryObject(COSName.S);
        return s instanceof COSName ? ((COSName) s).getName() : null;
    }

    /**
     * Builds a new L under parent and turns each run item into an LBody inside a new LI, setting
     * /P links in both directions. Items keep their kids and MCIDs; only their /S and /P change.
     * Numbered lists get a List attribute dictionary with ListNumbering Decimal; bullet lists get
     * no attribute.
     */
    private static COSDictionary baueListe(COSDictionary parent, java.util.List<COSDictionary> run, boolean numbered)
    {
        COSDictionary l = new COSDictionary();
        l.setItem(COSName.TYPE, COSName.getPDFName("StructElem"));
        l.setItem(COSName.S, COSName.getPDFName("L"));
        l.setItem(COSName.P, parent);
        if (numbered)
        {
            COSDictionary a = new COSDictionary();
            a.setItem(COSName.O, COSName.getPDFName("List"));
            a.setItem(COSName.getPDFName("ListNumbering"), COSName.getPDFName("Decimal"));
            l.setItem(COSName.A, a);
        }
        COSArray lKids = new COSArray();
        for (COSDictionary item : run)
        {
            COSDictionary li = new COSDictionary();
            li.setItem(COSName.TYPE, COSName.getPDFName("StructElem"));
            li.setItem(COSName.S, COSName.getPDFName("LI"));
            li.setItem(COSName.P, l);
            // The LI takes the item's /Pg when the item has one; otherwise the LI has no page of
            // its own.
            COSBase pg = item.getDictionaryObject(COSName.getPDFName("Pg"));
            if (pg != null) li.setItem(COSName.getPDFName("Pg"), pg);
            // the item itself becomes the LBody (keeps its MCIDs)
            li.setItem(COSName.K, item);
            // The item's original list tag is overwritten with LBody, so the tag names from the
            // file do not survive in the tree.
            item.setItem(COSName.S, COSName.getPDFName("LBody"));
            item.setItem(COSName.P, li);
            lKids.add(li);
        }
        l.setItem(COSName.K, lKids);
        return l;
    }

    // =================================================================
    //  Note tags without a unique ID: assign an ElementIdentifier
    // =================================================================

    private static int fixNoteIds(PDDocumentCatalog catalog)
    {
        // Returns 0 without a structure tree; otherwise counts the Note elements that received a
        // new ID.
        PDStructureTreeRoot root = catalog.getStructureTreeRoot();
        if (root == null) return 0;

        // sammleNotes gathers Note elements in tree order together with every ID already used by
        // any element in the tree, and the other elements that have an ID.
        java.util.List<PDStructureElement> notes = new java.util.ArrayList<>();
        java.util.Set<String> used = new java.util.HashSet<>();
        java.util.List<PDStructureElement> others = new java.util.ArrayList<>();
        sammleNotes(root, notes, used, others);
        if (notes.isEmpty()) return 0;

        // build the /IDTree (names tree under root) over all element IDs
        COSDictionary idTree = new COSDictionary();
        COSArray names = new COSArray();
        int n = 0;
        int counter = 1;
        for (PDStructureElement note : notes)
        {
            String id = note.getElementIdentifier();
            // A Note whose ID is missing, empty or also used by another element gets a new noteN
            // ID; the loop increments counter until the candidate is not in used. Example: if
            // note1 is taken, the first renamed Note becomes note2.
            if (id == null || id.isEmpty() || used.contains("!" + id))
            {
                do { id = "note" + counter++; } while (!used.add("=" + id));
                note.setElementIdentifier(id);
                n++;
            }
            // Every Note, renamed or not, is entered in the new ID tree as an ID/element pair.
            names.add(new COSString(id));
            names.add(note.getCOSObject());
        }
        // Other elements keep their IDs and their entries in the tree.
        for (PDStructureElement el : others)
        {
            names.add(new COSString(el.getElementIdentifier()));
            names.add(el.getCOSObject());
        }
        // The pairs are sorted by ID string so the /Names array is in key order.
        sortiereNamenspaare(names);
        idTree.setItem(COSName.getPDFName("Names"), names);
        // The root's /IDTree is replaced by a flat tree listing the IDs of all elements.
        root.getCOSObject().setItem(COSName.getPDFName("IDTree"), idTree);
        return n;
    }

    /**
     * Recursively adds every Note element to notes, every other element with an ID to others,
     * every non-empty ID to used and, for an ID found a second time, a "!" entry; an error on one
     * element is printed and the walk continues into its kids.
     */
    private static void sammleNotes(PDStructureNode node, java.util.List<PDStructureElement> notes,
                                    java.util.Set<String> used, java.util.List<PDStructureElement> others)
    {
        for (Object k : node.getKids())
        {
            if (!(k instanceof PDStructureElement)) continue;
            PDStructureElement el = (PDStructureElement) k;
            try
            {
                String id = el.getElementIdentifier();
                // IDs are stored with a "=" prefix, and fixNoteIds tests candidate IDs with the
                // same prefix; an ID seen again is also stored with a "!" prefix as not unique.
                if (id != null && !id.isEmpty() && !used.add("=" + id)) used.add("!" + id);
                if ("Note".equals(el.getStructureType())) notes.add(el);
                else if (id != null && !id.isEmpty()) others.add(el);
            }
            catch (Exception e)
            {
                System.err.println("Note-Element übersprungen: " + e.getMessage());
            }
            sammleNotes(el, notes, used, others);
        }
    }

    /** Insertion sort for the IDTree pairs (small lists). */
    private static void sortiereNamenspaare(COSArray names)
    {
        // Treats the array as n key/value pairs and moves whole pairs, comparing keys with
        // String.compareTo. Example: [b, B, a, A] becomes [a, A, b, B]. Every even entry must be a
        // COSString or a ClassCastException follows; fixNoteIds adds only COSStrings.
        int n = names.size() / 2;
        for (int i = 1; i < n; i++)
        {
            COSBase keyName = names.get(2 * i);
            COSBase keyVal = names.get(2 * i + 1);
            String key = ((COSString) keyName).getString();
            int j = i - 1;
            while (j >= 0 && ((COSString) names.get(2 * j)).getString().compareTo(key) > 0)
            {
                names.set(2 * (j + 1), names.get(2 * j));
                names.set(2 * (j + 1) + 1, names.get(2 * j + 1));
                j--;
            }
            // The saved pair goes into the gap left after shifting the larger keys one pair to the
            // right.
            names.set(2 * (j + 1), keyName);
            names.set(2 * (j + 1) + 1, keyVal);
        }
    }

    // =================================================================
    //  Wrap untagged vector paths as artifacts
    // =================================================================

    private static final java.util.Set<String> PATH_OPS = new java.util.HashSet<>(java.util.Arrays.asList(
            "m", "l", "c", "v", "y", "h", "re", "W", "W*", "n",
            "S", "s", "f", "F", "f*", "B", "B*", "b", "b*", "sh"));

    /**
     * MCIDs that have an entry in the parent tree for the page (StructParents); null when that
     * cannot be told, so every MCID on the page counts as owned.
     */
    private static java.util.Set<Integer> referencedMcids(PDStructureTreeRoot root, PDPage page)
    {
        // Returns the indexes of the non-null entries in the page's parent-tree array, which are
        // the MCIDs on this page owned by a structure element. An error, a page without
        // /StructParents or a missing parent tree yields null; no structure tree, an empty set.
        java.util.Set<Integer> mcids = new java.util.HashSet<>();
        try
        {
            int sp = page.getStructParents();
            if (root == null) return mcids;
            if (sp < 0) return null;
            COSDictionary tree = (COSDictionary) root.getCOSObject().getDictionaryObject(COSName.PARENT_TREE);
            if (tree == null) return null;
            // DFS into Kids/Nums until the page's array is found
            COSArray nums = findNumsValue(tree, sp);
            if (nums == null) return mcids;
            // The array index is the MCID; COSNull entries are MCIDs without an owning element.
            for (int i = 0; i < nums.size(); i++)
            {
                COSBase b = nums.getObject(i);
                if (b != null && !(b instanceof org.apache.pdfbox.cos.COSNull))
                    mcids.add(i);
            }
        }
        catch (Exception ignore) { return null; }
        return mcids;
    }

    /**
     * Searches this node's /Nums for the key and returns its value when that value is an array;
     * otherwise searches /Kids depth-first in order. A matching key with a non-array value makes
     * this node return null without searching its own /Kids. /Limits is not consulted.
     */
    private static COSArray findNumsValue(COSDictionary node, int key)
    {
        COSArray nums = (COSArray) node.getDictionaryObject(COSName.NUMS);
        if (nums != null)
            for (int i = 0; i + 1 < nums.size(); i += 2)
            {
                COSBase k = nums.getObject(i);
                if (k instanceof COSNumber && ((COSNumber) k).intValue() == key)
                {
                    COSBase v = nums.getObject(i + 1);
                    return v instanceof COSArray ? (COSArray) v : null;
                }
            }
        COSArray kids = (COSArray) node.getDictionaryObject(COSName.KIDS);
        if (kids != null)
            for (int i = 0; i < kids.size(); i++)
            {
                COSBase kid = kids.getObject(i);
                if (kid instanceof COSDictionary)
                {
                    COSArray r = findNumsValue((COSDictionary) kid, key);
                    if (r != null) return r;
                }
            }
        return null;
    }

    /** Cache: whether a form stream contains MCID-marked content. */
    private static final java.util.Map<Object, Boolean> FORM_MCID_CACHE = new java.util.HashMap<>();

    /**
     * Parses the form's content tokens and reports whether any operand dictionary has an MCID key;
     * the answer is cached per stream object for the rest of the run. A parse error counts as
     * tagged, so such a form is never wrapped as an artifact.
     */
    private static boolean formHasTaggedContent(PDFormXObject formX)
    {
        COSStream stream = formX.getCOSObject();
        Boolean cached = FORM_MCID_CACHE.get(stream);
        if (cached != null) return cached;
        boolean has = false;
        try
        {
            for (Object o : new org.apache.pdfbox.pdfparser.PDFStreamParser(formX).parse())
                if (o instanceof COSDictionary && ((COSDictionary) o).containsKey(COSName.getPDFName("MCID")))
                {
                    has = true;
                    break;
                }
        }
        catch (Exception e) { has = true; /* safe: do not flag */ }
        FORM_MCID_CACHE.put(stream, has);
        return has;
    }

    /**
     * For each page, tokenises the content, lets processTokens insert Artifact BMC/EMC around
     * untagged drawing, and when anything was wrapped writes the tokens into a new
     * Flate-compressed stream that replaces the page contents. Forms in the page resources are
     * then handled by processTaggedForms, with done preventing repeated work on shared forms.
     */
    private static int artifactUntaggedPaths(PDDocument doc) throws IOException
    {
        int total = 0;
        PDStructureTreeRoot root = doc.getDocumentCatalog().getStructureTreeRoot();
        java.util.Set<Object> done = new java.util.HashSet<>();
        for (PDPage page : doc.getPages())
        {
            PDResources resources = page.getResources();
            java.util.Set<Integer> mcids = referencedMcids(root, page);
            java.util.List<Object> tokens = new org.apache.pdfbox.pdfparser.PDFStreamParser(page).parse();
            java.util.List<Object> out = new java.util.ArrayList<>();
            int added = processTokens(tokens, resources, mcids, out);
            if (added > 0)
            {
                PDStream newStream = new PDStream(doc);
                try (java.io.OutputStream os = newStream.createOutputStream(COSName.FLATE_DECODE))
                {
                    new org.apache.pdfbox.pdfwriter.ContentStreamWriter(os).writeTokens(out);
                }
                // setContents replaces all previous content streams of the page with the single
                // rewritten stream.
                page.setContents(newStream);
                total += added;
            }
            // same handling for tagged XObjects used on the page
            total += processTaggedForms(resources, done);
        }
        return total;
    }

    /**
     * Visits each form XObject once per run. Only forms with MCID-tagged content are rewritten,
     * with referenced = null so every MCID in them counts as owned and only drawing outside marked
     * content is wrapped. Untagged forms are not rewritten; on the page they are wrapped at their
     * Do instead. Nested form resources are searched recursively.
     */
    private static int processTaggedForms(PDResources resources, java.util.Set<Object> done)
    {
        int n = 0;
        if (resources == null) return 0;
        for (COSName xname : resources.getXObjectNames())
        {
            try
            {
                PDXObject x = resources.getXObject(xname);
                if (!(x instanceof PDFormXObject)) continue;
                PDFormXObject form = (PDFormXObject) x;
                // A form already in done is skipped, which also stops forms that reference
                // themselves through their resources.
                if (!done.add(form.getCOSObject())) continue;
                if (formHasTaggedContent(form))
                {
                    java.util.List<Object> tk = new org.apache.pdfbox.pdfparser.PDFStreamParser(form).parse();
                    java.util.List<Object> to = new java.util.ArrayList<>();
                    int added = processTokens(tk, form.getResources(), null, to); // null = all
                    if (added > 0)
                    {
                        // The form's own stream is overwritten in place, so every page using the
                        // form sees the change.
                        try (java.io.OutputStream os = form.getCOSObject().createOutputStream(COSName.FLATE_DECODE))
                        {
                            new org.apache.pdfbox.pdfwriter.ContentStreamWriter(os).writeTokens(to);
                        }
                        n += added;
                    }
                }
                // nested forms
                n += processTaggedForms(form.getResources(), done);
            }
            catch (Exception e) { System.err.println("Form übersprungen: " + e.getMessage()); }
        }
        return n;
    }

    /**
     * Copies tokens into out with drawing operations outside structure-owned marked content
     * wrapped in /Artifact BMC ... EMC, consecutive ones sharing one wrapper, and returns how many
     * Artifact sequences were opened. Marked content whose MCIDs are all unreferenced is itself
     * turned into an Artifact sequence. Drawing means PATH_OPS and Do of untagged forms.
     */
    private static int processTokens(java.util.List<Object> tokens, PDResources resources,
                                     java.util.Set<Integer> referenced, java.util.List<Object> out)
    {
        // 1) split into operations
        java.util.List<java.util.List<Object>> ops = new java.util.ArrayList<>();
        // Each operation is its operands followed by its operator; operands left over at the end
        // without an operator form a final group.
        java.util.List<Object> cur = new java.util.ArrayList<>();
        for (Object tk : tokens)
        {
            cur.add(tk);
            if (tk instanceof Operator)
            {
                ops.add(cur);
                cur = new java.util.ArrayList<>();
            }
        }
        if (!cur.isEmpty()) ops.add(cur);

        int wrapped = 0;
        // mcStack records for each open BDC/BMC whether it counts as structure-owned; ownMcDepth
        // counts the open owned entries, and drawing is wrapped only while it is zero.
        java.util.Deque<Boolean> mcStack = new java.util.ArrayDeque<>(); // was pushed: own?
        int ownMcDepth = 0;       // own MCs around paths
        // True while an inserted Artifact BMC is open and still needs its EMC.
        boolean inPathArtifact = false;

        for (java.util.List<Object> op : ops)
        {
            Object last = op.get(op.size() - 1);
            String name = last instanceof Operator ? ((Operator) last).getName() : "";
            boolean opensMc = "BDC".equals(name) || "BMC".equals(name);
            boolean closesMc = "EMC".equals(name);
            // Path operators include clipping (W, W*) and the no-op end n, so a sequence such as
            // re W n stays inside one wrapper.
            boolean isPathOp = ownMcDepth == 0 && PATH_OPS.contains(name);
            // A Do of a form without MCID content is treated like a path and wrapped; images and
            // tagged forms pass through unchanged.
            if (!isPathOp && ownMcDepth == 0 && "Do".equals(name) && resources != null
                    && !op.isEmpty() && op.get(0) instanceof COSName)
            {
                // untagged Form XObjects are graphics -> artifact
                try
                {
                    PDXObject x = resources.getXObject((COSName) op.get(0));
                    if (x instanceof PDFormXObject && !formHasTaggedContent((PDFormXObject) x))
                        isPathOp = true;
                }
                catch (Exception ignore) { /* pass through unchanged */ }
            }

            // The BMC is written before the operation, so it precedes the operands as well as the
            // operator.
            if (isPathOp && !inPathArtifact)
            {
                // open artifact
                out.add(COSName.ARTIFACT);
                out.add(Operator.getOperator("BMC"));
                inPathArtifact = true;
                wrapped++;
            }
            // The first non-drawing operation closes the wrapper before it is written, so an
            // inserted artifact never encloses text, state or marked-content operators.
            if (!isPathOp && inPathArtifact)
            {
                out.add(Operator.getOperator("EMC"));
                inPathArtifact = false;
            }

            if (opensMc)
            {
                // An /Artifact tag, an MCID present in referenced, any MCID when referenced is
                // null, or an MCID value that is not a non-negative integer makes the sequence
                // owned.
                boolean hasReferencedMcid = false, hasForeignMcid = false;
                // an /Artifact tag counts as own marked content
                if (!op.isEmpty() && op.get(0) instanceof COSName
                        && COSName.ARTIFACT.equals(op.get(0)))
                    hasReferencedMcid = true;
                // Only inline dictionaries are inspected; a BDC whose properties are a named
                // resource shows no MCID here and counts as neither owned nor foreign.
                for (Object operand : op)
                {
                    if (!(operand instanceof COSDictionary)) continue;
                    COSDictionary pd = (COSDictionary) operand;
                    if (pd.containsKey(COSName.getPDFName("MCID")))
                    {
                        int id = pd.getInt(COSName.getPDFName("MCID"), -1);
                        if (referenced == null || id < 0 || referenced.contains(id))
                            hasReferencedMcid = true;
                        else
                            hasForeignMcid = true;
                    }
                }
                // Example: /P <</MCID 7>> BDC on a page whose parent-tree array has no entry at
                // index 7 becomes /Artifact BMC; the original tokens are dropped, the matching EMC
                // is kept and closes it, and paths inside are not wrapped again.
                if (hasForeignMcid && !hasReferencedMcid)
                {
                    // Object MC without struct ties -> artifact
                    out.add(COSName.ARTIFACT);
                    out.add(Operator.getOperator("BMC"));
                    wrapped++;
                    mcStack.push(true);
                    ownMcDepth++;
                    continue;
                }
                // own or referenced Artifact MC: keep unchanged
                out.addAll(op);
                // Sequences that are not owned push false, so drawing inside them is still
                // wrapped.
                mcStack.push(hasReferencedMcid);
                if (hasReferencedMcid) ownMcDepth++;
                continue;
            }
            out.addAll(op);
            // Every EMC pops one entry; an EMC with an empty stack changes nothing, and the depth
            // never drops below zero.
            if (closesMc && !mcStack.isEmpty())
            {
                Boolean own = mcStack.pop();
                if (own) ownMcDepth = Math.max(0, ownMcDepth - 1);
            }
        }
        // A wrapper still open at the end is closed so every inserted BMC has its EMC.
        if (inPathArtifact) out.add(Operator.getOperator("EMC"));
        return wrapped;
    }

    // =================================================================
    //  Remove CIDSet from font descriptors
    // =================================================================

    private static int fixCidSets(PDDocument doc)
    {
        // Walks the resources of every page and, recursively, of the forms they use; done holds
        // resource dictionaries already visited, so shared resources are processed once and
        // self-referencing forms do not recurse endlessly.
        int n = 0;
        java.util.Set<COSDictionary> done = new java.util.HashSet<>();
        for (PDPage page : doc.getPages())
            n += fixResources(page.getResources(), done);
        return n;
    }

    /**
     * Removes /CIDSet from the descriptors of Type0 fonts in these resources and in nested forms;
     * errors on single fonts or XObjects are printed and the loop continues.
     */
    private static int fixResources(PDResources res, java.util.Set<COSDictionary> done)
    {
        if (res == null || !done.add(res.getCOSObject())) return 0;
        int n = 0;
        try
        {
            for (COSName fn : res.getFontNames())
            {
                try
                {
                    PDFont font = res.getFont(fn);
                    // Only Type0 fonts are checked, through their descendant font's descriptor;
                    // simple fonts are not touched.
                    if (font instanceof PDType0Font)
                    {
                        PDFontDescriptor fd = ((PDType0Font) font).getDescendantFont().getFontDescriptor();
                        if (fd != null && fd.getCOSObject().containsKey(COSName.CID_SET))
                        {
                            // Only the key is removed; a descriptor shared by several fonts is
                            // counted once, because later encounters no longer find the key.
                            fd.getCOSObject().removeItem(COSName.CID_SET);
                            n++;
                        }
                    }
                }
                catch (Exception e)
                {
                    System.err.println("Font " + fn.getName() + " übersprungen: " + e.getMessage());
                }
            }
            for (COSName xn : res.getXObjectNames())
            {
                try
                {
                    PDXObject x = res.getXObject(xn);
                    if (x instanceof PDFormXObject)
                        n += fixResources(((PDFormXObject) x).getResources(), done);
                }
                catch (Exception e)
                {
                    System.err.println("XObject " + xn.getName() + " übersprungen: " + e.getMessage());
                }
            }
        }
        catch (Exception e)
        {
            System.err.println("Ressourcen übersprungen: " + e.getMessage());
        }
        return n;
    }

    // =================================================================
    //  Split an article structure into Art elements with Title
    // =================================================================

    /**
     * The article file holds title<TAB>start text per article. The kids of
     * the first Art element are split into one Art per article, starting
     * at the kid whose text matches the article's start text; each new Art
     * gets the title as /T. With one article or a single kid only /T is
     * set. Start text not found -> -1 (no change).
     */
    private static int structureArticles(PDDocument doc, PDDocumentCatalog catalog, String articleTsv)
    {
        // Any exception while reading the file or changing the tree is caught below and yields 0
        // with a message.
        try
        {
        if (articleTsv == null || articleTsv.isEmpty() || !new File(articleTsv).exists()) return 0;
        java.util.List<String[]> articles = new java.util.ArrayList<>();
        for (String line : java.nio.file.Files.readAllLines(
                new File(articleTsv).toPath(), java.nio.charset.StandardCharsets.UTF_8))
        {
            // A line without a tab or with an empty title is ignored; the start text after the
            // first tab is normalised with normText.
            int tab = line.indexOf('\t');
            if (tab < 0) continue;
            String title = line.substring(0, tab).trim();
            String starter = normText(line.substring(tab + 1));
            if (title.isEmpty()) continue;
            articles.add(new String[] { title, starter });
        }
        if (articles.isEmpty()) return 0;
        PDStructureTreeRoot root = catalog.getStructureTreeRoot();
        if (root == null) return 0;
        // findeArt picks the first Art or Article element in depth-first order, and only that
        // element is split.
        COSDictionary art = findeArt(root.getCOSObject(), 0);
        if (art == null) return 0;
        COSBase artK = art.getDictionaryObject(COSName.K);
        // With one article, or when the Art's /K is not an array, only the first title is set as
        // /T and the count is 1; further articles are ignored.
        if (articles.size() == 1 || !(artK instanceof COSArray))
        {
            art.setString(COSName.T, articles.get(0)[0]);
            return 1;
        }
        COSArray sections = (COSArray) artK;
        // normalized text of every child of the Art element
        fuelleTextKarte(doc);
        java.util.List<String> sectTexts = new java.util.ArrayList<>();
        // Each kid's text, up to about 400 characters, is gathered from LANG_TEXT and normalised;
        // non-dictionary kids get empty text and can never be a start.
        for (int i = 0; i < sections.size(); i++)
        {
            COSBase section = sections.getObject(i);
            StringBuilder sb = new StringBuilder();
            if (section instanceof COSDictionary)
                elText((COSDictionary) section, null, sb);
            sectTexts.add(normText(sb.toString()));
        }
        // start index per article: first matching child after the previous start
        int[] starts = new int[articles.size()];
        // The first article always starts at kid 0; later ones are searched forward from the kid
        // after the previous start, so start indexes increase strictly.
        starts[0] = 0;
        int cursor = 1; // reading order
        for (int a = 1; a < articles.size(); a++)
        {
            String starter = articles.get(a)[1];
            int found = -1;
            // A kid matches when its normalised text starts with or contains the start text, or is
            // a prefix of it, and both have at least six characters. Example: "The new season"
            // normalised to "thenewseason" matches a kid reading "thenewseasonbegins". A start
            // text under six characters never matches and makes the call return -1.
            if (starter.length() >= 6)
                for (int i = cursor; i < sectTexts.size(); i++)
                {
                    String sText = sectTexts.get(i);
                    if (sText.length() >= 6
                            && (sText.startsWith(starter) || starter.startsWith(sText)
                                || sText.contains(starter)))
                    {
                        found = i;
                        break;
                    }
                }
            // Returning here, before any kid is touched, leaves the tree as it was.
            if (found < 0) return -1; // starter not found in the text
            starts[a] = found;
            cursor = found + 1;
        }
        COSDictionary parent = art.getDictionaryObject(COSName.P) instanceof COSDictionary
                ? (COSDictionary) art.getDictionaryObject(COSName.P) : null;
        // Without a dictionary /P the old Art cannot be replaced within its parent, so nothing
        // changes.
        if (parent == null) return 0;
        COSArray newArts = new COSArray();
        for (int a = 0; a < articles.size(); a++)
        {
            int from = starts[a];
            // Article a takes kids from its start up to the next start, the last one up to the
            // end. Example: starts [0, 3, 7] over 10 kids give ranges 0-2, 3-6 and 7-9.
            int to = a + 1 < articles.size() ? starts[a + 1] : sections.size();
            if (from >= to) continue;
            COSDictionary newArt = new COSDictionary();
            newArt.setItem(COSName.TYPE, COSName.getPDFName("StructElem"));
            newArt.setItem(COSName.S, COSName.getPDFName("Art"));
            newArt.setItem(COSName.P, parent);
            newArt.setString(COSName.T, articles.get(a)[0]);
            COSArray kids = new COSArray();
            for (int i = from; i < to; i++)
            {
                // Each moved kid gets the new Art as /P, keeping the parent links consistent with
                // the new grouping.
                COSBase child = sections.getObject(i);
                if (child instanceof COSDictionary)
                    ((COSDictionary) child).setItem(COSName.P, newArt);
                kids.add(child);
            }
            newArt.setItem(COSName.K, kids);
            newArts.add(newArt);
        }
        if (newArts.size() < 2) return 0;
        // replace old Art in parent /K
        COSBase parentK = parent.getDictionaryObject(COSName.K);
        COSArray parentKids;
        // A single-dictionary parent /K is turned into an array first so the old Art can be
        // replaced by position.
        if (parentK instanceof COSArray) parentKids = (COSArray) parentK;
        else
        {
            parentKids = new COSArray();
            if (parentK != null) parentKids.add(parentK);
            parent.setItem(COSName.K, parentKids);
        }
        // The old Art is found among the parent's kids by object identity.
        int pos = -1;
        for (int i = 0; i < parentKids.size(); i++)
            if (parentKids.getObject(i) == art) { pos = i; break; }
        if (pos < 0) return 0;
        // The new Art elements take the old element's position, in article order.
        parentKids.remove(pos);
        for (int i = 0; i < newArts.size(); i++)
            parentKids.add(pos + i, newArts.getObject(i));
        return newArts.size();
        }
        catch (Exception e)
        {
            System.out.println(t("fix.articlesSkipped", "Article structuring skipped: {msg}", "msg", e.getMessage()));
            return 0;
        }
    }

    /** Structure types allowed inside a caption candidate. */
    private static final java.util.Set<String> CAPTION_INHALT = new java.util.HashSet<>(java.util.Arrays.asList(
            "P", "Span", "Link", "Sect", "Div", "Quote", "Reference", "Note", "Em", "Strong", "Lbl"));

    /**
     * In Sect/Div elements holding only Figures plus one other element as
     * first or last kid, that element is retagged as Caption when its text
     * matches a line of the caption file.
     */
    private static int structureCaptions(PDDocument doc, PDDocumentCatalog catalog, String tsv)
    {
        try
        {
        if (tsv == null || tsv.isEmpty() || !new File(tsv).exists()) return 0;
        java.util.List<String> captions = new java.util.ArrayList<>();
        for (String line : java.nio.file.Files.readAllLines(new File(tsv).toPath(),
                java.nio.charset.StandardCharsets.UTF_8))
        {
            // Each line is one caption, normalised; captions shorter than three characters after
            // normalising are dropped.
            String n = normText(line);
            if (n.length() >= 3) captions.add(n);
        }
        if (captions.isEmpty()) return 0;
        PDStructureTreeRoot root = catalog.getStructureTreeRoot();
        if (root == null) return 0;
        // Fills LANG_TEXT if an earlier repair has not, so candidate texts can be read by MCID.
        fuelleTextKarte(doc);
        return captionWalk(root.getCOSObject(), captions, 0);
        }
        catch (Exception e)
        {
            System.out.println(t("fix.captionsSkipped", "Caption tagging skipped: {msg}", "msg", e.getMessage()));
            return 0;
        }
    }

    /**
     * Depth beyond 40 stops the walk. A single-dictionary /K is followed without testing the node
     * itself, since a candidate container needs at least one Figure plus one other kid.
     */
    private static int captionWalk(COSDictionary node, java.util.List<String> captions, int depth)
    {
        if (node == null || depth > 40) return 0;
        int n = 0;
        COSBase kBase = node.getDictionaryObject(COSName.K);
        if (!(kBase instanceof COSArray))
        {
            if (kBase instanceof COSDictionary)
                n += captionWalk((COSDictionary) kBase, captions, depth + 1);
            return n;
        }
        COSArray kids = (COSArray) kBase;
        String type = typName(node);
        // Only Sect and Div containers are tested for a caption candidate.
        boolean isContainer = "Sect".equals(type) || "Div".equals(type);
        if (isContainer)
        {
            // at holds the index of the single non-Figure kid, -1 while none is seen and -2 once a
            // second appears; clean becomes false when any kid is not a structure element, such as
            // an MCID, a reference or a dictionary without /S.
            int figures = 0, at = -1, count = 0;
            boolean clean = true;
            for (int i = 0; i < kids.size(); i++)
            {
                COSBase kid = kids.getObject(i);
                if (!(kid instanceof COSDictionary)
                        || ((COSDictionary) kid).getDictionaryObject(COSName.S) == null)
                { clean = false; break; }
                count++;
                if ("Figure".equals(typName((COSDictionary) kid))) figures++;
                else if (at < 0) { at = i; }
                else at = -2; // more than one text child
            }
            // Example: kids [Figure, Figure, P] give figures 2, count 3 and at 2, the last index,
            // so the P is a candidate; [Figure, P, Figure] is rejected because the P sits in the
            // middle.
            if (clean && figures >= 1 && at >= 0 && figures + 1 == count
                    && (at == 0 || at == kids.size() - 1))
            {
                COSDictionary cap = (COSDictionary) kids.getObject(at);
                // An element already tagged Caption is skipped, and nurTextInhalt rejects
                // candidates containing elements such as a Figure or Table.
                if (!"Caption".equals(typName(cap)) && nurTextInhalt(cap, 0))
                {
                    StringBuilder sb = new StringBuilder();
                    elText(cap, null, sb);
                    String norm = normText(sb.toString());
                    // The text matches when it equals a caption, starts with it, or is a prefix of
                    // it; the first matching caption ends the search and only /S changes.
                    if (norm.length() >= 3)
                        for (String c : captions)
                            if (norm.equals(c) || norm.startsWith(c) || c.startsWith(norm))
                            { cap.setItem(COSName.S, COSName.getPDFName("Caption")); n++; break; }
                }
            }
        }
        // All dictionary kids are visited afterwards, including one just retagged as Caption.
        for (int i = 0; i < kids.size(); i++)
        {
            COSBase kid = kids.getObject(i);
            if (kid instanceof COSDictionary)
                n += captionWalk((COSDictionary) kid, captions, depth + 1);
        }
        return n;
    }

    /**
     * Returns the name text, or an empty string for anything that is not a COSName, so comparisons
     * need no null check.
     */
    private static String nameOf(COSBase b)
    {
        return b instanceof COSName ? ((COSName) b).getName() : "";
    }

    // =================================================================
    //  FFFD mappings -> ToUnicode stream
    // =================================================================

    /**
     * For simple fonts with a /ToUnicode map, codes that map to U+FFFD are
     * remapped through the encoding's glyph name and the Adobe Glyph List.
     * If any code was repaired, the /ToUnicode stream is rewritten with
     * bfchar entries for all mapped codes.
     */
    private static int fixToUnicodeReplacement(PDDocument doc)
    {
        // Visits the resources of every page and nested forms; done holds font dictionaries and
        // form streams already handled, so a shared font is rewritten once. An exception ends the
        // repair but keeps the count reached so far and the fonts already rewritten.
        int n = 0;
        java.util.Set<COSBase> done = new java.util.HashSet<>();
        try
        {
        for (PDPage page : doc.getPages())
            n += unicodeInRessourcen(page.getResources(), done, 0);
        }
        catch (Exception e)
        {
            System.out.println(t("fix.toUnicodeSkipped", "Unicode repair skipped: {msg}", "msg", e.getMessage()));
        }
        return n;
    }

    /**
     * Repairs every simple font in these resources and recurses into form resources; nesting
     * deeper than ten levels is not followed.
     */
    private static int unicodeInRessourcen(PDResources res, java.util.Set<COSBase> done,
                                           int tiefe) throws IOException
    {
        if (res == null || tiefe > 10) return 0;
        int n = 0;
        for (COSName fn : res.getFontNames())
        {
            // The raw font dictionary from the /Font entry serves as the identity for done, so a
            // font shared by several pages is matched by object identity and handled once.
            COSBase dictObj = res.getCOSObject().getDictionaryObject(COSName.FONT) instanceof COSDictionary
                    ? ((COSDictionary) res.getCOSObject().getDictionaryObject(COSName.FONT)).getDictionaryObject(fn)
                    : null;
            if (dictObj == null || !done.add(dictObj)) continue;
            PDFont font = res.getFont(fn);
            // Only simple fonts with single-byte codes are handled; Type0 fonts are skipped.
            if (font instanceof PDSimpleFont)
                n += unicodeFuerSchrift((PDSimpleFont) font);
        }
        for (COSName xn : res.getXObjectNames())
        {
            PDXObject x = res.getXObject(xn);
            if (x instanceof PDFormXObject && done.add(x.getCOSObject()))
                n += unicodeInRessourcen(((PDFormXObject) x).getResources(), done, tiefe + 1);
        }
        return n;
    }

    /**
     * Rebuilds the /ToUnicode stream of a simple font when at least one of its 256 codes yields
     * U+FFFD and can be resolved through its glyph name; returns the number of codes repaired.
     */
    private static int unicodeFuerSchrift(PDSimpleFont font) throws IOException
    {
        if (font.getCOSObject().getDictionaryObject(COSName.TO_UNICODE) == null)
            return 0; // only fonts that already have a /ToUnicode map
        // Glyph names come from the font's encoding, so without one nothing can be repaired.
        Encoding encoding = font.getEncoding();
        if (encoding == null) return 0;
        GlyphList agl = GlyphList.getAdobeGlyphList();
        // Unicode per code; FFFD entries are replaced via the glyph name where possible.
        String[] mapping = new String[256];
        int replaced = 0;
        // For every single-byte code the font's current Unicode is kept unless it contains U+FFFD
        // and the encoding's glyph name maps, through the library's standard glyph list, to text
        // without U+FFFD. Example: code 0x41 giving U+FFFD with glyph name A becomes "A". Codes
        // named .notdef or without a name keep their value.
        for (int code = 0; code < 256; code++)
        {
            String uni = font.toUnicode(code);
            if (uni != null && uni.indexOf(0xFFFD) >= 0)
            {
                String gn = encoding.getName(code);
                String fromName = gn == null || ".notdef".equals(gn) ? null : agl.toUnicode(gn);
                if (fromName != null && !fromName.isEmpty() && fromName.indexOf(0xFFFD) < 0)
                {
                    uni = fromName;
                    replaced++;
                }
            }
            // No mapping -> code stays unmapped (absent entry).
            mapping[code] = uni == null || uni.isEmpty() ? null : uni;
        }
        // A font without any repaired code keeps its original stream untouched.
        if (replaced == 0) return 0;

        // CMap stream with all mapped codes (bfchar blocks of up to 100 pairs).
        java.util.List<String> rows = new java.util.ArrayList<>();
        // Each entry becomes <code> <UTF-16BE hex>; example: code 0x41 mapped to "A" gives <41>
        // <0041>, and a character outside the BMP yields four bytes as a surrogate pair.
        for (int code = 0; code < 256; code++)
            if (mapping[code] != null)
            {
                StringBuilder hex = new StringBuilder();
                for (byte b : mapping[code].getBytes(java.nio.charset.StandardCharsets.UTF_16BE))
                    hex.append(String.format("%02X", b & 0xFF));
                rows.add(String.format("<%02X> <%s>", code, hex));
            }
        StringBuilder cmap = new StringBuilder();
        // A minimal CMap with a one-byte code space from 00 to FF, matching the single-byte codes
        // of simple fonts.
        cmap.append("/CIDInit /ProcSet findresource begin\n12 dict begin\nbegincmap\n")
            .append("/CIDSystemInfo << /Registry (Adobe) /Ordering (UCS) /Supplement 0 >> def\n")
            .append("/CMapName /Adobe-Identity-UCS def\n/CMapType 2 def\n")
            .append("1 begincodespacerange\n<00> <FF>\nendcodespacerange\n");
        // bfchar blocks hold at most 100 entries; 256 mapped codes give blocks of 100, 100 and 56.
        for (int i = 0; i < rows.size(); i += 100)
        {
            java.util.List<String> chunk = rows.subList(i, Math.min(i + 100, rows.size()));
            cmap.append(chunk.size()).append(" beginbfchar\n");
            for (String row : chunk)
                cmap.append(row).append("\n");
            cmap.append("endbfchar\n");
        }
        cmap.append("endcmap\nCMapName currentdict /CMap defineresource pop\nend\nend\n");

        // A new Flate-compressed stream replaces the font's /ToUnicode and lists every code with
        // non-empty text, not only the repaired ones.
        COSStream stream = new COSStream();
        try (java.io.OutputStream os = stream.createOutputStream(COSName.FLATE_DECODE))
        {
            os.write(cmap.toString().getBytes(java.nio.charset.StandardCharsets.US_ASCII));
        }
        font.getCOSObject().setItem(COSName.TO_UNICODE, stream);
        return replaced;
    }

    // =================================================================
    //  Bookmark titles: remove invisible characters, show bookmarks panel
    // =================================================================

    private static int fixBookmarks(PDDocumentCatalog catalog)
    {
        // Any exception is caught below and yields 0 with a message; without an outline, or with
        // an empty one, nothing changes, including the page mode.
        try
        {
        PDDocumentOutline outline = catalog.getDocumentOutline();
        if (outline == null || outline.getFirstChild() == null) return 0;
        int changed = titelSaeubern(outline, 0);
        PageMode mode = catalog.getPageMode();
        // An unset page mode or UseNone becomes UseOutlines and counts as one change; other modes
        // such as full screen are kept.
        if (mode == null || mode == PageMode.USE_NONE)
        {
            catalog.setPageMode(PageMode.USE_OUTLINES);
            changed++;
        }
        return changed;
        }
        catch (Exception e)
        {
            System.out.println(t("fix.bookmarksSkipped", "Bookmark repair skipped: {msg}", "msg", e.getMessage()));
            return 0;
        }
    }

    /**
     * Cleans the titles of all items under node recursively and returns how many changed; nesting
     * deeper than 20 levels is not cleaned.
     */
    private static int titelSaeubern(org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode node,
                                     int depth)
    {
        if (depth > 20) return 0;
        int n = 0;
        for (org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem item : node.children())
        {
            String alt = item.getTitle();
            if (alt != null)
            {
                // Removes soft hyphens, zero-width characters and the byte order mark, then
                // collapses whitespace and no-break spaces to single spaces and trims. Example:
                // "Intro" + U+00AD + "duction" followed by two spaces and "Part" becomes
                // "Introduction Part". A title that would end up empty stays unchanged.
                String neu = alt.replaceAll("[\\u00AD\\u200B\\u200C\\u200D\\u2060\\uFEFF]", "")
                        .replaceAll("[\\s\\u00A0]+", " ").trim();
                if (!neu.isEmpty() && !neu.equals(alt))
                {
                    item.setTitle(neu);
                    n++;
                }
            }
            // Children are visited whether or not this item's title changed.
            n += titelSaeubern(item, depth + 1);
        }
        return n;
    }

    // =================================================================
    //  Fix footnotes: place Note tags next to their reference
    // =================================================================

    /**
     * Reference/Note pairs, matched by order and by the Note text starting
     * with the reference text, are re-anchored directly after their
     * reference in the tree. References inside TOCI or containing a Link
     * are ignored; empty references without content are removed. The Note
     * keeps its page, only /P is updated.
     */
    private static int repairFootnotePairs(PDDocument doc, PDDocumentCatalog catalog)
    {
        try
        {
        PDStructureTreeRoot root = catalog.getStructureTreeRoot();
        if (root == null) return 0;
        // Fills LANG_TEXT if an earlier repair has not, so reference and Note texts can be read by
        // MCID.
        fuelleTextKarte(doc);
        java.util.List<COSDictionary[]> refs = new java.util.ArrayList<>(); // [parentDict, ref]
        java.util.List<COSBase> refPages = new java.util.ArrayList<>();
        java.util.List<COSDictionary[]> notes = new java.util.ArrayList<>();
        java.util.List<COSBase> notePages = new java.util.ArrayList<>();
        // Collects Reference and Note elements with their parents and effective pages in
        // depth-first document order; the pairing below relies on that order.
        sammleFussnoten(root.getCOSObject(), null, refs, refPages, notes, notePages, 0);
        if (notes.isEmpty()) return 0;
        // references with text are paired; empty ones without content are dropped later
        java.util.List<Integer> idx = new java.util.ArrayList<>();
        java.util.List<Integer> leeren = new java.util.ArrayList<>();
        java.util.List<String> refTexts = new java.util.ArrayList<>();
        for (int i = 0; i < refs.size(); i++)
        {
            StringBuilder sb = new StringBuilder();
            elText(refs.get(i)[1], refPages.get(i), sb);
            // Reference text with all whitespace removed; example: a reference reading " 2 "
            // becomes "2".
            String rt = sb.toString().replaceAll("[\\s\\u00A0\\uFEFF]", "");
            // References without text are not paired; those without any content below them are
            // also listed for deletion, while textless references that do have content are just
            // ignored.
            if (rt.isEmpty()) { if (!hatInhalt(refs.get(i)[1], 0)) leeren.add(i); continue; }
            idx.add(i);
            refTexts.add(rt);
        }
        // Beziehung muss eindeutig sein: gleich viele, Position i passt
        if (idx.size() != notes.size()) return 0;
        // schonOk starts true only if no empty reference needs deleting and stays true only if
        // every Note already follows its reference directly; then nothing changes.
        boolean schonOk = leeren.isEmpty();
        for (int i = 0; i < notes.size(); i++)
        {
            StringBuilder sb = new StringBuilder();
            elText(notes.get(i)[1], notePages.get(i), sb);
            // Only leading whitespace is removed from the Note text, so its start can be compared
            // with the reference text.
            String noteText = sb.toString().replaceAll("^[\\s\\u00A0\\uFEFF]+", "");
            String rt = refTexts.get(i);
            // Note muss mit der Referenz beginnen (plus Zahl/Marker-Rest)
            if (!noteText.startsWith(rt)) return 0;
            // folgendes Zeichen darf keine zusaetzliche Ziffer sein
            // (Reference "2" vs Note "21..." -> unsicher)
            if (noteText.length() > rt.length()
                    && Character.isDigit(noteText.charAt(rt.length()))
                    && Character.isDigit(rt.charAt(rt.length() - 1)))
                return 0;
            // Pair i joins the i-th textual reference and the i-th Note; every pair is checked
            // before anything moves, so one mismatch leaves the tree unchanged.
            COSDictionary[] ref = refs.get(idx.get(i));
            COSArray kids = kidsAlsArray(ref[0]);
            int pos = indexVon(kids, ref[1]);
            // A Note is already in place when it is the kid right after its reference in the same
            // parent array.
            if (pos < 0 || pos + 1 >= kids.size() || kids.getObject(pos + 1) != notes.get(i)[1])
                schonOk = false;
        }
        if (schonOk) return 0;
        // reference without footnote content: remove element entirely
        for (int r : leeren)
        {
            // Empty references are removed first; kidsAlsArray may turn a single-dictionary /K
            // into an array on the way.
            COSArray kids = kidsAlsArray(refs.get(r)[0]);
            int pos = indexVon(kids, refs.get(r)[1]);
            if (pos >= 0) kids.remove(pos);
        }
        // first detach all notes
        for (int i = 0; i < notes.size(); i++)
        {
            // Every Note is detached from its old parent, and seiteMitgeben copies the inherited
            // page into the Note's own /Pg so its MCIDs still resolve to the same page under a new
            // parent.
            COSArray kids = kidsAlsArray(notes.get(i)[0]);
            int pos = indexVon(kids, notes.get(i)[1]);
            if (pos >= 0) kids.remove(pos);
            seiteMitgeben(notes.get(i)[1], notePages.get(i));
        }
        // then re-insert directly after the reference
        int fixed = 0;
        for (int i = 0; i < notes.size(); i++)
        {
            COSDictionary[] ref = refs.get(idx.get(i));
            COSArray kids = kidsAlsArray(ref[0]);
            int pos = indexVon(kids, ref[1]);
            if (pos < 0) continue;
            // The reference is found again by identity, since earlier removals and insertions
            // shift positions; the Note goes right after it and takes the reference's parent as
            // /P.
            kids.add(pos + 1, notes.get(i)[1]);
            notes.get(i)[1].setItem(COSName.P, ref[0]);
            fixed++;
        }
        return fixed;
        }
        catch (Exception e)
        {
            System.out.println(t("fix.footnotesSkipped", "Footnote repair skipped: {msg}", "msg", e.getMessage()));
            return 0;
        }
    }

    /** Collects Reference (outside TOCI, without Link) and Note elements, each with its parent dict. */
    private static void sammleFussnoten(COSDictionary node, COSBase pageDict,
                                        java.util.List<COSDictionary[]> refs, java.util.List<COSBase> refPages,
                                        java.util.List<COSDictionary[]> notes, java.util.List<COSBase> notePages,
                                        int depth)
    {
        // Depth beyond 60 stops the walk; pg, the node's own /Pg or the inherited page, is passed
        // to the kids.
        if (node == null || depth > 60) return;
        COSBase pg = eigeneSeite(node, pageDict);
        COSBase kBase = node.getDictionaryObject(COSName.K);
        COSArray kids;
        if (kBase instanceof COSArray) kids = (COSArray) kBase;
        else
        {
            kids = new COSArray();
            if (kBase != null) kids.add(kBase);
        }
        for (int i = 0; i < kids.size(); i++)
        {
            COSBase kb = kids.getObject(i);
            if (!(kb instanceof COSDictionary)) continue;
            COSDictionary kid = (COSDictionary) kb;
            String type = typName(kid);
            if (type == null) continue;
            // Reference and Note elements are recorded but not descended into, so a Note inside
            // another Note or a Reference inside a Reference is not collected; the TOCI test looks
            // only at the direct parent.
            if ("Reference".equals(type))
            {
                // skip references in TOC entries and references containing a Link
                if ("TOCI".equals(typName(node)) || enthaeltTyp(kid, "Link", 0)) continue;
                refs.add(new COSDictionary[] { node, kid });
                refPages.add(eigeneSeite(kid, pg));
            }
            else if ("Note".equals(type))
            {
                notes.add(new COSDictionary[] { node, kid });
                notePages.add(eigeneSeite(kid, pg));
            }
            else
                sammleFussnoten(kid, pg, refs, refPages, notes, notePages, depth + 1);
        }
    }

    /**
     * Depth-first search for a descendant whose /S equals typ; depth beyond 30 returns false.
     */
    private static boolean enthaeltTyp(COSDictionary node, String typ, int tiefe)
    {
        if (tiefe > 30) return false;
        COSBase kBase = node.getDictionaryObject(COSName.K);
        COSArray kids;
        if (kBase instanceof COSArray) kids = (COSArray) kBase;
        else { kids = new COSArray(); if (kBase != null) kids.add(kBase); }
        for (int i = 0; i < kids.size(); i++)
        {
            COSBase kb = kids.getObject(i);
            if (!(kb instanceof COSDictionary)) continue;
            if (typ.equals(typName((COSDictionary) kb))) return true;
            if (enthaeltTyp((COSDictionary) kb, typ, tiefe + 1)) return true;
        }
        return false;
    }

    /** Whether the element has marked content or object references anywhere below it. */
    private static boolean hatInhalt(COSDictionary node, int tiefe)
    {
        if (tiefe > 30) return true; // conservatively treat as content
        COSBase kBase = node.getDictionaryObject(COSName.K);
        if (kBase == null) return false;
        if (kBase instanceof COSInteger) return true; // MCID
        COSArray kids;
        if (kBase instanceof COSArray) kids = (COSArray) kBase;
        else { kids = new COSArray(); kids.add(kBase); }
        for (int i = 0; i < kids.size(); i++)
        {
            COSBase kb = kids.getObject(i);
            if (kb instanceof COSInteger) return true;
            if (!(kb instanceof COSDictionary)) continue;
            COSDictionary kd = (COSDictionary) kb;
            if (kd.getDictionaryObject(COSName.S) == null) return true; // OBJR etc.
            if (hatInhalt(kd, tiefe + 1)) return true;
        }
        return false;
    }

    /**
     * Returns /K as an array, turning a single kid into a one-element array stored back into the
     * node so that removals and insertions by index reach the tree. getItem keeps the kid's
     * indirect reference instead of the resolved object. A missing /K becomes an empty array,
     * which is stored too.
     */
    private static COSArray kidsAlsArray(COSDictionary node)
    {
        COSBase k = node.getDictionaryObject(COSName.K);
        if (k instanceof COSArray) return (COSArray) k;
        COSArray arr = new COSArray();
        if (k != null) arr.add(node.getItem(COSName.K));
        node.setItem(COSName.K, arr);
        return arr;
    }

    /**
     * Returns the position of dict in arr by object identity, or -1 when it is not there.
     */
    private static int indexVon(COSArray arr, COSDictionary dict)
    {
        for (int i = 0; i < arr.size(); i++)
            if (arr.getObject(i) == dict) return i;
        return -1;
    }

    // =================================================================
    //  Merge one image split across a spread
    // =================================================================

    /**
     * Two adjacent sibling Figure elements with identical non-empty /Alt
     * on different pages are one image split across a spread. They are
     * merged into the first Figure, whose /K receives both MCR sets; the
     * parent-tree entries of the second part are pointed to the first
     * Figure. Only figures consisting solely of marked content are merged.
     */
    private static int mergeSpreadFigures(PDDocumentCatalog catalog)
    {
        try
        {
        PDStructureTreeRoot root = catalog.getStructureTreeRoot();
        if (root == null) return 0;
        // A parent tree that is not a dictionary raises a ClassCastException here, which the catch
        // turns into 0.
        COSDictionary parentTree = (COSDictionary) root.getCOSObject().getDictionaryObject(COSName.PARENT_TREE);
        if (parentTree == null) return 0;
        return spreadWalk(root.getCOSObject(), null, parentTree, 0);
        }
        catch (Exception e)
        {
            System.out.println(t("fix.spreadFiguresSkipped", "Merging spread images skipped: {msg}", "msg", e.getMessage()));
            return 0;
        }
    }

    /** The element's kids as MCR entries, or null if it has objects/child elements. */
    private static java.util.List<COSDictionary> alsMcr(COSDictionary fig, COSBase pageDict)
    {
        // Integer kids become new MCR dictionaries carrying the page, and existing MCR kids
        // without /Pg get pageDict written into them in place; a figure without kids yields null.
        java.util.List<COSDictionary> out = new java.util.ArrayList<>();
        COSBase kBase = fig.getDictionaryObject(COSName.K);
        COSArray kids;
        if (kBase instanceof COSArray) kids = (COSArray) kBase;
        else { kids = new COSArray(); if (kBase != null) kids.add(kBase); }
        for (int i = 0; i < kids.size(); i++)
        {
            COSBase kb = kids.getObject(i);
            if (kb instanceof COSInteger)
            {
                // Without a known page an MCID cannot become an MCR, so the figure is not
                // mergeable.
                if (pageDict == null) return null;
                COSDictionary mcr = new COSDictionary();
                mcr.setItem(COSName.TYPE, COSName.getPDFName("MCR"));
                mcr.setItem(COSName.getPDFName("Pg"), pageDict);
                mcr.setInt(COSName.getPDFName("MCID"), ((COSInteger) kb).intValue());
                out.add(mcr);
            }
            else if (kb instanceof COSDictionary
                    && "MCR".equals(nameOf(((COSDictionary) kb).getDictionaryObject(COSName.TYPE))))
            {
                COSDictionary mcr = (COSDictionary) kb;
                if (mcr.getDictionaryObject(COSName.getPDFName("Pg")) == null)
                {
                    if (pageDict == null) return null;
                    mcr.setItem(COSName.getPDFName("Pg"), pageDict);
                }
                out.add(mcr);
            }
            else return null; // OBJR, child elements -> not a pure MCR figure
        }
        return out.isEmpty() ? null : out;
    }

    /**
     * Walks raw dictionaries depth-first, passing the effective page down, and merges adjacent
     * Figure pairs that qualify as one image across a spread; a single-dictionary /K is followed
     * directly. Depth beyond 40 stops the walk.
     */
    private static int spreadWalk(COSDictionary node, COSBase pageDict,
                                  COSDictionary parentTree, int depth)
    {
        if (node == null || depth > 40) return 0;
        int n = 0;
        COSBase pg = eigeneSeite(node, pageDict);
        COSBase kBase = node.getDictionaryObject(COSName.K);
        if (kBase instanceof COSDictionary)
            return spreadWalk((COSDictionary) kBase, pg, parentTree, depth + 1);
        if (!(kBase instanceof COSArray)) return 0;
        COSArray kids = (COSArray) kBase;
        // Compares each kid with its right neighbour; after a merge, i advances, so the merged
        // Figure is not compared again with the kid that moved next to it.
        for (int i = 0; i + 1 < kids.size(); i++)
        {
            COSBase b1 = kids.getObject(i);
            COSBase b2 = kids.getObject(i + 1);
            if (!(b1 instanceof COSDictionary) || !(b2 instanceof COSDictionary)) continue;
            COSDictionary f1 = (COSDictionary) b1;
            COSDictionary f2 = (COSDictionary) b2;
            if (!"Figure".equals(typName(f1)) || !"Figure".equals(typName(f2))) continue;
            String a1 = f1.getString(COSName.ALT);
            String a2 = f2.getString(COSName.ALT);
            // Both /Alt texts must be identical and not blank; example: two Figures with Alt
            // "Panorama" on pages 4 and 5 qualify, the same pair on one page does not.
            if (a1 == null || a1.trim().isEmpty() || !a1.equals(a2)) continue;
            COSBase p1 = eigeneSeite(f1, pg);
            COSBase p2 = eigeneSeite(f2, pg);
            if (p1 == null || p2 == null || p1 == p2) continue; // same page -> not a spread
            java.util.List<COSDictionary> m1 = alsMcr(f1, p1);
            java.util.List<COSDictionary> m2 = alsMcr(f2, p2);
            if (m1 == null || m2 == null) continue;
            // part 2's MCIDs must exist in the parent tree of their page
            boolean ok = true;
            // Every MCID of the second part must have a slot in its page's parent-tree array
            // before anything changes, so the updates below find their slots.
            for (COSDictionary mcr : m2)
            {
                COSBase pgb = mcr.getDictionaryObject(COSName.getPDFName("Pg"));
                if (!(pgb instanceof COSDictionary)) { ok = false; break; }
                int sp = ((COSDictionary) pgb).getInt(COSName.STRUCT_PARENTS, -1);
                COSArray nums = sp < 0 ? null : findNumsValue(parentTree, sp);
                int mcid = mcr.getInt(COSName.getPDFName("MCID"), -1);
                if (nums == null || mcid < 0 || mcid >= nums.size()) { ok = false; break; }
            }
            if (!ok) continue;
            // point every part-2 MCR in the parent-tree arrays to the surviving figure
            for (COSDictionary mcr : m2)
            {
                // Each slot, indexed by MCID, now names the first Figure as owner of that content.
                COSDictionary pgDict = (COSDictionary) mcr.getDictionaryObject(COSName.getPDFName("Pg"));
                COSArray nums = findNumsValue(parentTree, pgDict.getInt(COSName.STRUCT_PARENTS));
                nums.set(mcr.getInt(COSName.getPDFName("MCID")), f1);
            }
            // merge: f1 /K = f1-MCRs + f2-MCRs (f2 is dropped)
            COSArray newKids = new COSArray();
            // The merged /K lists the first part's MCRs, then the second part's; the second Figure
            // is only removed from the kids array.
            for (COSDictionary mcr : m1) newKids.add(mcr);
            for (COSDictionary mcr : m2) newKids.add(mcr);
            f1.setItem(COSName.K, newKids);
            kids.remove(i + 1);
            n++;
        }
        for (int i = 0; i < kids.size(); i++)
        {
            COSBase kb = kids.getObject(i);
            if (kb instanceof COSDictionary)
                n += spreadWalk((COSDictionary) kb, pg, parentTree, depth + 1);
        }
        return n;
    }

    // =================================================================
    //  Move anchored objects out of headings/paragraphs
    // =================================================================

    /** Paragraph and heading types that may hold anchored block objects. */
    private static final java.util.Set<String> ABSATZ_TYPEN = new java.util.HashSet<>(
            java.util.Arrays.asList("P", "H", "H1", "H2", "H3", "H4", "H5", "H6"));

    private static int hoistAnchoredGroups(PDDocument doc, PDDocumentCatalog catalog)
    {
        try
        {
        PDStructureTreeRoot root = catalog.getStructureTreeRoot();
        if (root == null) return 0;
        fuelleTextKarte(doc); // for detecting empty marked content
        // The walk starts at the root dictionary with no inherited page.
        return hoistWalk(root.getCOSObject(), 0, null);
        }
        catch (Exception e)
        {
            System.out.println(t("fix.anchorHoistSkipped", "Moving anchored objects skipped: {msg}", "msg", e.getMessage()));
            return 0;
        }
    }

    /** Whether a kid is marked content whose extracted text is empty. */
    private static boolean leeresStueck(COSBase kb, COSBase pageDict)
    {
        // Reads the MCID and page from an integer kid, using the inherited page, or from an MCR,
        // using its own /Pg when present; any other kid is not empty marked content.
        int mcid = -1;
        COSBase pgBase = pageDict;
        if (kb instanceof COSInteger) mcid = ((COSInteger) kb).intValue();
        else if (kb instanceof COSDictionary
                && "MCR".equals(nameOf(((COSDictionary) kb).getDictionaryObject(COSName.TYPE))))
        {
            COSBase mb = ((COSDictionary) kb).getDictionaryObject(COSName.getPDFName("MCID"));
            if (mb instanceof COSInteger) mcid = ((COSInteger) mb).intValue();
            COSBase pb = ((COSDictionary) kb).getDictionaryObject(COSName.getPDFName("Pg"));
            if (pb != null) pgBase = pb;
        }
        else
            return false;
        if (mcid < 0 || pgBase == null) return false;
        java.util.Map<Integer, StringBuilder> m = LANG_TEXT.get(pgBase);
        // An MCID without extracted text counts as not empty, so missing text never lets a kid be
        // skipped.
        if (m == null || !m.containsKey(mcid)) return false;
        // Whitespace, no-break space, byte order mark, object replacement character and zero-width
        // space are ignored; example: an MCID whose text is a single U+FFFC counts as empty.
        return m.get(mcid).toString()
                .replaceAll("[\\s\\u00A0\\uFEFF\\uFFFC\\u200B]", "").isEmpty();
    }

    /**
     * Sect, Div, Figure, Table and L elements count as block objects; other element types, MCIDs
     * and MCRs do not.
     */
    private static boolean istBlockObjekt(COSBase kb)
    {
        if (!(kb instanceof COSDictionary)) return false;
        String t = typName((COSDictionary) kb);
        return "Sect".equals(t) || "Div".equals(t) || "Figure".equals(t) || "Table".equals(t) || "L".equals(t);
    }

    /**
     * An element's own /Pg wins over the inherited page; this is how page context flows through
     * the raw-dictionary walks.
     */
    private static COSBase eigeneSeite(COSDictionary el, COSBase pageDict)
    {
        COSBase pg = el.getDictionaryObject(COSName.getPDFName("Pg"));
        return pg != null ? pg : pageDict;
    }

    /**
     * Writes the inherited page into /Pg only when the element has none, so an element moved under
     * a new parent keeps resolving its MCIDs to the same page.
     */
    private static void seiteMitgeben(COSDictionary el, COSBase pageDict)
    {
        if (pageDict != null && el.getDictionaryObject(COSName.getPDFName("Pg")) == null)
            el.setItem(COSName.getPDFName("Pg"), pageDict);
    }

    /**
     * Moves block objects at the start and end of each paragraph or heading kid out to become its
     * siblings under node, and replaces a P that wraps only one block object by that object;
     * returns how many objects were moved or replaced. Depth beyond 40 stops the walk.
     */
    private static int hoistWalk(COSDictionary node, int depth, COSBase pageDict)
    {
        if (node == null || depth > 40) return 0;
        int n = 0;
        COSBase myPage = eigeneSeite(node, pageDict);

        COSBase kBase = node.getDictionaryObject(COSName.K);
        // a single heading/paragraph kid is wrapped in an array so it is processed below
        if (kBase instanceof COSDictionary && ABSATZ_TYPEN.contains(typName((COSDictionary) kBase)))
        {
            // getItem keeps the kid's reference form in the new array.
            COSArray single = new COSArray();
            single.add(node.getItem(COSName.K));
            node.setItem(COSName.K, single);
            kBase = single;
        }
        if (!(kBase instanceof COSArray))
        {
            if (kBase instanceof COSDictionary)
                n += hoistWalk((COSDictionary) kBase, depth + 1, myPage);
            return n;
        }
        COSArray kids = (COSArray) kBase;

        // 1) recurse first
        for (int i = 0; i < kids.size(); i++)
        {
            COSBase kb = kids.getObject(i);
            if (kb instanceof COSDictionary)
                n += hoistWalk((COSDictionary) kb, depth + 1, myPage);
        }
        // 2) heading/paragraph children: move leading and trailing block objects out
        for (int i = 0; i < kids.size(); i++)
        {
            COSBase kb0 = kids.getObject(i);
            if (!(kb0 instanceof COSDictionary)) continue;
            COSDictionary para = (COSDictionary) kb0;
            if (!ABSATZ_TYPEN.contains(typName(para))) continue;
            if (!(para.getDictionaryObject(COSName.K) instanceof COSArray)) continue;
            COSArray paraKids = (COSArray) para.getDictionaryObject(COSName.K);
            // Page context for this paragraph: its own /Pg or the one inherited by node.
            COSBase paraPage = eigeneSeite(para, myPage);

            // leading block objects (empty marked content in between is skipped)
            java.util.List<COSBase> vorne = new java.util.ArrayList<>();
            int a = 0;
            // Scans from the front while at least one kid would remain after the current index:
            // block objects are removed and collected, empty marked content is stepped over and
            // stays, and the first real content stops the scan. Example: [Figure, empty MCID,
            // Table, text MCID] gives vorne [Figure, Table] and leaves [empty MCID, text MCID].
            while (a < paraKids.size() - 1)
            {
                COSBase c = paraKids.getObject(a);
                if (istBlockObjekt(c))
                {
                    vorne.add(c);
                    paraKids.remove(a);
                    continue;
                }
                if (!leeresStueck(c, paraPage)) break;
                a++;
            }
            // trailing block objects
            java.util.List<COSBase> hinten = new java.util.ArrayList<>();
            int b = paraKids.size() - 1;
            // Scans backwards down to index 1, so the first kid is never taken here; trailing
            // objects are prepended to hinten to keep their order.
            while (b > 0)
            {
                COSBase c = paraKids.getObject(b);
                if (istBlockObjekt(c))
                {
                    hinten.add(0, c);
                    paraKids.remove(b);
                    b--;
                    continue;
                }
                if (!leeresStueck(c, paraPage)) break;
                b--;
            }
            if (!vorne.isEmpty() || !hinten.isEmpty())
            {
                // If only empty marked content would remain, the move is undone: front objects go
                // back at the start in their order, trailing ones at the end.
                boolean hatText = false;
                for (int c = 0; c < paraKids.size(); c++)
                    if (!leeresStueck(paraKids.getObject(c), paraPage) && !istBlockObjekt(paraKids.getObject(c)))
                        hatText = true;
                if (!hatText)
                {
                    // no text would remain: put the objects back
                    for (int c = vorne.size() - 1; c >= 0; c--)
                        paraKids.add(0, vorne.get(c));
                    for (COSBase kb : hinten)
                        paraKids.add(kb);
                    vorne.clear();
                    hinten.clear();
                }
            }
            // A P left with exactly one kid that is a block object is replaced in node by that
            // object; headings are never replaced this way. Example: a P whose /K is [Figure]
            // becomes the Figure itself.
            if (vorne.isEmpty() && hinten.isEmpty() && paraKids.size() == 1
                    && istBlockObjekt(paraKids.getObject(0)) && "P".equals(typName(para)))
            {
                // a P that only wraps one block object is replaced by that object
                COSDictionary only = (COSDictionary) paraKids.getObject(0);
                seiteMitgeben(only, paraPage);
                only.setItem(COSName.P, node);
                kids.set(i, only);
                n++;
            }
            else
            {
                if (vorne.isEmpty() && hinten.isEmpty()) continue;
                // Moved objects become siblings of the paragraph under node and take the
                // paragraph's page when they have none.
                for (COSBase kb : vorne)
                {
                    seiteMitgeben((COSDictionary) kb, paraPage);
                    ((COSDictionary) kb).setItem(COSName.P, node);
                }
                for (COSBase kb : hinten)
                {
                    seiteMitgeben((COSDictionary) kb, paraPage);
                    ((COSDictionary) kb).setItem(COSName.P, node);
                }
                // Front objects go just before the paragraph and trailing ones just after it;
                // example: a P at i = 2 with one front and two trailing objects ends at index 3,
                // the trailing ones at 4 and 5, and the loop continues after index 5.
                for (int c = 0; c < vorne.size(); c++)
                    kids.add(i + c, vorne.get(c));
                int paraPos = i + vorne.size();
                for (int c = 0; c < hinten.size(); c++)
                    kids.add(paraPos + 1 + c, hinten.get(c));
                i = paraPos + hinten.size();
                // Each moved object counts once.
                n += vorne.size() + hinten.size();
            }
        }
        return n;
    }

    /** Whether the element holds only content references and text-like child elements. */
    private static boolean nurTextInhalt(COSDictionary node, int tiefe)
    {
        // Depth beyond 20 counts as not text-only. MCR and OBJR kids and non-dictionary kids such
        // as MCIDs are accepted; every child element needs a type from CAPTION_INHALT and must
        // itself be text-only, so an element without /S fails.
        if (tiefe > 20) return false;
        COSBase kBase = node.getDictionaryObject(COSName.K);
        COSArray kids;
        if (kBase instanceof COSArray) kids = (COSArray) kBase;
        else { kids = new COSArray(); if (kBase != null) kids.add(kBase); }
        for (int i = 0; i < kids.size(); i++)
        {
            COSBase kb = kids.getObject(i);
            if (!(kb instanceof COSDictionary)) continue;
            COSDictionary kd = (COSDictionary) kb;
            String typ = nameOf(kd.getDictionaryObject(COSName.TYPE));
            if ("MCR".equals(typ) || "OBJR".equals(typ)) continue;
            if (!CAPTION_INHALT.contains(typName(kd))) return false;
            if (!nurTextInhalt(kd, tiefe + 1)) return false;
        }
        return true;
    }

    /** Depth-first search for the first Art/Article element. */
    private static COSDictionary findeArt(COSDictionary node, int tiefe)
    {
        // Searches depth-first in kid order and returns the first element typed Art or Article;
        // the search stops below depth 12, and a matching element's kids are not searched further.
        if (node == null || tiefe > 12) return null;
        COSBase kBase = node.getDictionaryObject(COSName.K);
        if (kBase instanceof COSDictionary)
            return pruefeArt((COSDictionary) kBase, tiefe);
        if (kBase instanceof COSArray)
        {
            COSArray kids = (COSArray) kBase;
            for (int i = 0; i < kids.size(); i++)
            {
                COSBase kb = kids.getObject(i);
                if (kb instanceof COSDictionary)
                {
                    COSDictionary found = pruefeArt((COSDictionary) kb, tiefe);
                    if (found != null) return found;
                }
            }
        }
        return null;
    }

    /**
     * Returns el when its /S is Art or Article, otherwise continues the search below el one level
     * deeper.
     */
    private static COSDictionary pruefeArt(COSDictionary el, int tiefe)
    {
        COSBase s = el.getDictionaryObject(COSName.S);
        if (s instanceof COSName)
        {
            String name = ((COSName) s).getName();
            if ("Art".equals(name) || "Article".equals(name)) return el;
        }
        return findeArt(el, tiefe + 1);
    }

    /** Fills LANG_TEXT (MCID text per page) unless it is already filled. */
    private static void fuelleTextKarte(PDDocument doc)
    {
        // Does nothing once the map holds any page, so the first caller decides its content;
        // injectLanguages clears and refills it instead. A page whose extraction fails is left
        // out.
        if (!LANG_TEXT.isEmpty()) return;
        for (PDPage page : doc.getPages())
        {
            try
            {
                PDFMarkedContentExtractor ex = new PDFMarkedContentExtractor();
                ex.processPage(page);
                java.util.Map<Integer, StringBuilder> map = new java.util.HashMap<>();
                for (PDMarkedContent mc : ex.getMarkedContents())
                    collectMcText(mc, map);
                LANG_TEXT.put(page.getCOSObject(), map);
            }
            catch (Exception ignore) { }
        }
    }

    /** Appends the marked-content text below an element (stops after about 400 characters). */
    private static void elText(COSDictionary el, COSBase pageDict, StringBuilder sb)
    {
        // Stops once the buffer exceeds 400 characters; the limit is checked before each lookup,
        // so the result can run somewhat past 400.
        if (sb.length() > 400) return;
        COSBase pg = pageDict;
        COSBase own = el.getDictionaryObject(COSName.getPDFName("Pg"));
        if (own != null) pg = own;
        elTextKid(el.getDictionaryObject(COSName.K), pg, sb);
    }

    /**
     * Handles the /K forms: an integer MCID on the current page, an array visited in order, an MCR
     * using its own /Pg when present, or a child element recursed into with its own page. OBJR
     * dictionaries have no /K and add nothing.
     */
    private static void elTextKid(COSBase kb, COSBase pageDict, StringBuilder sb)
    {
        if (kb == null || sb.length() > 400) return;
        if (kb instanceof COSInteger)
            sb.append(mcLookup(pageDict, ((COSInteger) kb).intValue()));
        else if (kb instanceof COSArray)
        {
            COSArray arr = (COSArray) kb;
            for (int i = 0; i < arr.size(); i++)
                elTextKid(arr.getObject(i), pageDict, sb);
        }
        else if (kb instanceof COSDictionary)
        {
            COSDictionary d = (COSDictionary) kb;
            COSBase type = d.getDictionaryObject(COSName.TYPE);
            if (type instanceof COSName && "MCR".equals(((COSName) type).getName()))
            {
                COSBase pg = d.getDictionaryObject(COSName.getPDFName("Pg"));
                COSBase mcid = d.getDictionaryObject(COSName.getPDFName("MCID"));
                if (mcid instanceof COSInteger)
                    sb.append(mcLookup(pg != null ? pg : pageDict, ((COSInteger) mcid).intValue()));
                return;
            }
            elText(d, pageDict, sb);
        }
    }
}
