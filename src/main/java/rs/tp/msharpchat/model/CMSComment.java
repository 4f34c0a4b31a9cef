/*
 * Mutable holder for one comment's text, which is null until setText is called.
 */
package rs.tp.msharpchat.model;

public class CMSComment
{
    private String text;

    public CMSComment() {}

    public String getText() {
        return text;
    }

    public void setText(String inText) {
        text = inText;
    }

}
