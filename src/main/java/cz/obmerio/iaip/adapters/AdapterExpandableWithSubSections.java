/*
 * Variant of the expandable adapter in which a group's children are the chapters listed directly
 * in its section, not the entities of the section's first entity. Groups use list_item_group, and
 * children use list_item_chapter, showing only a name and a description, with no star, date or
 * status icon. The constructor passes no click listener, every child can be selected, and ids are
 * reported as stable.
 */
package cz.obmerio.iaip.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cz.obmerio.iaip.R;
import cz.obmerio.iaip.objects.Chapter;
import cz.obmerio.iaip.objects.Ftype;
import cz.obmerio.iaip.objects.Section;

public class AdapterExpandableWithSubSections extends AdapterExpandable{

	public AdapterExpandableWithSubSections(Context context, Ftype ftype, int lang) {
		super(context, ftype, lang, null);
	}

	@Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        View row_view;
        if(convertView != null){
            row_view = convertView;
        }
        else {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row_view = inflater.inflate(R.layout.list_item_group, parent, false);
        }

        TextView name = (TextView)row_view.findViewById(R.id.textView_section_name);
        TextView description = (TextView)row_view.findViewById(R.id.textView_section_desc);
        Section s = (Section)getGroup(groupPosition);
        name.setText(s.getName());
        // Unlike the parent, both texts are always joined by a newline, with no equality or null
        // handling.
        if(lang == LANG_BOTH){
            description.setText(s.getDes_cz()+"\n"+s.getDes_en());
        } else if (lang == LANG_CZ){
            description.setText(s.getDes_cz());
        } else
            description.setText(s.getDes_en());

        return row_view;
    }

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		
		View row_view;
        if(convertView != null){
            row_view = convertView;
        }
        else {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row_view = inflater.inflate(R.layout.list_item_chapter, parent, false);
        }

        // Each child here is treated as a Chapter, read straight from the section's list.
        Chapter ch = (Chapter)getChild(groupPosition, childPosition);
        
        
        TextView name = (TextView)row_view.findViewById(R.id.textView_section_name);
        TextView description = (TextView)row_view.findViewById(R.id.textView_section_desc);
        name.setText(ch.getName());
        String des_cz = ch.getDes_cz();
        String des_en = ch.getDes_en();
        
        // Nulls are replaced before any branch, so the Czech and English branches show an empty
        // text rather than null.
        if(des_cz  == null) des_cz="";
        if(des_en  == null) des_en="";
        
        if(lang == LANG_BOTH){
        	
        	// Czech "Law" with English "Act" gives "Law\nAct", Czech "" with English "Act" gives
        	// "Act", and equal texts show once.
        	if(!des_cz.equals(des_en)) {
        		if(des_en.length() > 0 && des_cz.length() > 0)
        		des_cz+="\n"+des_en;
        		else if(des_en.length() > 0)
        			des_cz=des_en;
        	}
        	
           
            description.setText(des_cz);
        } else if (lang == LANG_CZ){
            description.setText(des_cz);
        } else
            description.setText(des_en);
		
		
		return row_view;
	}

	@Override
	public int getGroupCount() {
		return ftype != null && ftype.getSections() != null ? ftype.getSections().size(): 0;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Counts the section's own entities, not those under its first entity as the parent does.
		return ftype != null && ftype.getSections() != null && ftype.getSections().size()>groupPosition ? 
				ftype.getSections().get(groupPosition).getEntities().size(): 0;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Every child is selectable, whatever its content.
		return true;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return ftype != null && ftype.getSections() != null && ftype.getSections().size()>groupPosition ? ftype.getSections().get(groupPosition) : null;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Null for a null type or section list, a group past the end, or a null entry in the
		// section.
		return ftype == null ? 
				null : ftype.getSections() == null ? 
						null : ftype.getSections().size() <= groupPosition ? 
								null : (ftype.getSections().get(groupPosition).getEntities().get(childPosition) == null || ftype.getSections().get(groupPosition).getEntities().size() <= childPosition ?
												null : ftype.getSections().get(groupPosition).getEntities().get(childPosition));
	}

	@Override
	public boolean hasStableIds() {
		// Reports true while getGroupId and getChildId still return positions.
		return true;
	}

}
