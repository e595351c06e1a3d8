package com.velberia.buno;

import com.velberia.buno.Model.Folder;
import com.velberia.buno.UI.Activity.MainActivity;
import com.velberia.buno.UI.Fragment.ListOfNotesFragment;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.Nameable;
import com.parse.ParseUser;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class DrawerTest extends AppTest {

    static List<String> rowNames(MainActivity activity) {
        List<String> names = new ArrayList<>();
        for (IDrawerItem item : activity.getMaterialDrawer().getDrawerItems()) {
            names.add(((Nameable) item).getName().getText(activity));
        }
        return names;
    }

    @Test
    public void drawerListsBucketsNewestFirstAndOpensThem() throws Exception {
        signUp("Ann");
        for (String title : new String[]{"Work", "Home"}) {
            Folder folder = new Folder();
            folder.setFolderTitle(title);
            folder.setFolderOwner(ParseUser.getCurrentUser());
            folder.put("is_delete", false);
            folder.save();
            ParseUser.getCurrentUser().getRelation("folders").add(folder);
        }
        ParseUser.getCurrentUser().save();
        final MainActivity activity = startMain();
        try { waitFor("drawer rows", () -> activity.getMaterialDrawer().getDrawerItems().size() == 5); } finally { System.out.println("ROWS " + rowNames(activity)); }
        assertEquals("[BUCKETS, All Notes, Home, Work, Uncategorized]", rowNames(activity).toString());
        System.out.println(texts(activity.getWindow().getDecorView()));
    }
}
