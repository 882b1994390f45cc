package project;

import app.article.ArticleDocument;

/**
 * One project card of a product's project pager: the ".bitapp" folder name (null for the "more"
 * card), the title read from the project file, the time text and the cover file name under
 * blkImage ("" when there is none).
 */
public class ProjectEntry {
    public String name;
    public String title;
    public String time;
    public String cover;

    /**
     * Builds the text of a new project file from a downloaded template. A template that is a
     * whole project file keeps its sections; any other text is taken as the block workspace of an
     * empty project. The title, group (null keeps the template's), keywords and the product and
     * brand ids are then set.
     */
    public static String buildTemplateContent(String template, String title, String group,
                                              String keywords, String productIdName, String brandIdName) {
        ArticleDocument doc = new ArticleDocument();
        if (template != null && template.trim().startsWith("#[BitMaker")) {
            doc.parse(template);
        } else {
            doc.reset(title);
            if (template != null)
                doc.setBlocks(template.trim());
        }
        doc.setName(title);
        if (group != null)
            doc.setGroup(group);
        doc.setKeywords(keywords);
        doc.setProductIdName(productIdName);
        doc.setBrandIdName(brandIdName);
        return doc.toString();
    }
}
