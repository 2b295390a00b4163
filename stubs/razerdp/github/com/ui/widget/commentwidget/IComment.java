// Stand-in for the moments library's comment contract (razerdp friend-circle widgets), written
// from its callers: a comment as the comment widget reads it.
package razerdp.github.com.ui.widget.commentwidget;

public interface IComment {

    String getCommentCreatorName();

    String getReplyerName();

    String getCommentContent();

    Object getData();
}
