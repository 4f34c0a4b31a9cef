/*
 * Looks up users through the server's user search service at search.<domain>, filling the
 * service's data form and reading jid values from the reported rows. setConnection must run first,
 * since it supplies the domain and the UserSearchManager. findUser answers one name with a
 * boolean, while findUsers sends several names in one comma-joined search.
 */
package com.tp.msharp.client.smack.impl;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.search.ReportedData;
import org.jivesoftware.smackx.search.UserSearchManager;
import org.jivesoftware.smackx.xdata.Form;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

public class MSharpSearchManager {
    private UserSearchManager searchManager;
    private String serviceName;
    private String searchService;

    public void setConnection(AbstractXMPPConnection inConnection) {
        serviceName = inConnection.getXMPPServiceDomain().toString();
        searchManager = new UserSearchManager(inConnection);

    }

    public boolean findUser(String inName) throws XMPPException.XMPPErrorException,
            SmackException, XmppStringprepException, InterruptedException {
        // Service address is worked out lazily, once, from the domain captured in setConnection.
        if (searchService == null)
            searchService = "search." + serviceName;

        Form searchForm =
                searchManager.getSearchForm(JidCreate.domainBareFrom(searchService));
        Form answerForm = searchForm.createAnswerForm();
        // The name goes into the search field and the Username checkbox is turned on so user names
        // are searched.
        answerForm.setAnswer("search", inName);
        answerForm.setAnswer("Username", true);
        ReportedData reportedData =
                searchManager.getSearchResults(answerForm,
                        JidCreate.domainBareFrom(searchService));
        for (ReportedData.Row row : reportedData.getRows()) {
            for (CharSequence jid : row.getValues("jid")) {
                // A name with no @ gets one appended, once, so bob matches bob@host but not
                // bobby@host; a name already holding @ is used as a prefix as it stands.
                if (inName.indexOf("@") == -1)
                    inName += "@";
                if (jid.toString().startsWith(inName)) {
                    return true;
                }
            }
        }
        return false;
    }

    public List<String> findUsers(List<String> inNames)
            throws XMPPException.XMPPErrorException, SmackException, XmppStringprepException, InterruptedException {
        List<String> foundUsers = new ArrayList<String>();
        ReportedData reportedData;
        if (searchService == null)
            searchService = "search." + serviceName;
        Form searchForm =
                searchManager.getSearchForm(JidCreate.domainBareFrom(searchService));
        Form answerForm = searchForm.createAnswerForm();
        // All names go in one comma-joined search string, for example bob,carol.
        answerForm.setAnswer("search", TextUtils.join(",", inNames));
        // Username is marked with the value 1 here instead of the boolean answer used in findUser.
        answerForm.getField("Username").addValue("1");
        reportedData =
                searchManager.getSearchResults(answerForm,
                        JidCreate.domainBareFrom(searchService));

        for (ReportedData.Row row : reportedData.getRows()) {
            for (CharSequence jid : row.getValues("jid")) {
                // Keeps the local part only, the text before the first @.
                String user = jid.toString().split("@")[0];
                // With one name, each jid whose local part equals it adds "true"; with several,
                // the local part is split on commas and each piece is added.
                if (inNames.size() == 1) {
                    if (inNames.contains(user)) {
                        foundUsers.add("true");
                    }
                } else {
                    foundUsers.addAll(Arrays.asList(user.split(",")));
                }
            }
        }
        // For a single name the list is never empty: it holds "false", or one "true" per matching
        // jid.
        if (inNames.size() == 1 && foundUsers.size() == 0) {
            foundUsers.add("false");
        }

        return foundUsers;
    }
}
