/*
 * Lets the user pick tags for the current lead from the first account's tag list, leaving out tags
 * the lead already has. Tapping a tag toggles its selection, while a long press selects that tag
 * alone and deselects the rest; each change redraws through updatePage. onSave appends every
 * selected tag name to the lead's tags and closes, without a server request.
 */
package io.jalvarex;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import io.jalvarex.tagview.Tag;
import io.jalvarex.tagview.TagView;
import io.jalvarex.utility.AppData;
import io.jalvarex.utility.Helper;

public class TagAddActivity extends AppCompatActivity {

    TagView leadTagGroup;
    AppData.Lead lead;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_tag);

        setupUI();
    }

    private void setupUI() {
        lead = Helper.getCurrentLead();

        leadTagGroup = findViewById(R.id.tag_group);

        // clear all
        leadTagGroup.removeAll();

        // add tags
        for(String name : AppData.sharedInstance().accounts.get(0).tags){
            // The loop reads accounts.get(0), so at least one account must be loaded; tags already
            // on the lead are skipped, so this screen cannot add a duplicate.
            if(!lead.tags.contains(name)){
                Tag tag = new Tag(name, "");
                tag.isShowState = false;
                leadTagGroup.addTag(tag);
            }
        }


        leadTagGroup.setOnTagLongClickListener(new TagView.OnTagLongClickListener() {
            @Override
            public void onTagLongClick(Tag tag, int position) {
                for(Tag tmp : leadTagGroup.getTags())
                    tmp.isSelected = tag == tmp;

                leadTagGroup.updatePage();
            }
        });

        leadTagGroup.setOnTagClickListener(new TagView.OnTagClickListener() {
            @Override
            public void onTagClick(Tag tag, int position) {
                tag.isSelected = !tag.isSelected;
                leadTagGroup.updatePage();
            }
        });
    }

    public void onBack(View view) {
        this.finish();
    }

    public void onSave(View view) {
        for(Tag tag : leadTagGroup.selectedTags()){
            String name = tag.text;
            lead.tags.add(name);
        }

        this.finish();
    }

}
