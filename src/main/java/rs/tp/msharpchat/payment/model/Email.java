package rs.tp.msharpchat.payment.model;

/**
 * A saved e-mail address of the user, as stored by DatabaseManager.
 */
public class Email {

    private int id;
    private String email;

    public Email(int id, String email) {
        this.id = id;
        this.email = email;
    }

    public int getId() { return id; }

    public String getEmail() { return email; }
}
