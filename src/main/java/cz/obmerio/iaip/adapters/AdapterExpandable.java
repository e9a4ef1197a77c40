/*
 * Feeds an expandable list from one Ftype: each section is a group, and a group's children are the
 * entities held by that section's first entity, each cast to FileEntity. getGroupView shows the
 * section name and description from list_item_group. getChildView fills list_item_child with a
 * star, description, file name, date and status icon, and tags the star and row with group and
 * child positions for the shared click listener. setLang and setFtype change the language or the
 * whole tree and redraw; ids are plain positions.
 */
package cz.obmerio.iaip.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cz.obmerio.iaip.R;
import cz.obmerio.iaip.constants.Constant;
import cz.obmerio.iaip.objects.Chapter;
import cz.obmerio.iaip.objects.FileEntity;
import cz.obmerio.iaip.objects.Ftype;
import cz.obmerio.iaip.objects.Section;

import java.text.SimpleDateFormat;

public class AdapterExpandable extends BaseExpandableListAdapter implements Constant{

	/**
	 * May be null, in which case the list has no groups and no children.
	 */
	Ftype ftype;
	Context context;
	int lang = 0;
	/**
	 * Loaded once in the constructor and reused for every child row.
	 */
	Drawable star_active, star_inactive, status_not_downloaded, status_downloaded, status_error;
	View.OnClickListener onClickListener;
	SimpleDateFormat sdf = null;
	/**
	 * context is used at once to load the icons; a null onClickListener leaves stars without a
	 * listener.
	 */
	public AdapterExpandable(Context context, Ftype ftype, int lang, View.OnClickListener onClickListener){
		this.context = context;
		this.ftype = ftype;
		this.lang = lang;
		star_active = context.getResources().getDrawable(android.R.drawable.btn_star_big_on);
		star_inactive = context.getResources().getDrawable(android.R.drawable.btn_star_big_off);
		this.onClickListener = onClickListener;
		sdf =  new SimpleDateFormat("dd. MM. yyyy");
		status_not_downloaded = context.getResources().getDrawable(android.R.drawable.radiobutton_off_background);
		status_downloaded = context.getResources().getDrawable(android.R.drawable.checkbox_on_background);
		status_error = context.getResources().getDrawable(android.R.drawable.ic_dialog_alert);
	}
	public void setLang(int lang){
		this.lang = lang;
		this.notifyDataSetChanged();
	}
	public void setFtype(Ftype ftype){
		this.ftype = ftype;
		this.notifyDataSetChanged();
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
			row_view = inflater.inflate(R.layout.list_item_child, parent, false);
		}
		// Casts whatever getChild returns, so the list must only ask for positions below
		// getChildrenCount.
		FileEntity fe = ((FileEntity)getChild(groupPosition, childPosition));

		ImageView imageViewStatus = (ImageView)row_view.findViewById(R.id.imageView_status);
		ImageView imageView_star = (ImageView)row_view.findViewById(R.id.imageView_star);

		TextView textView_file_name = (TextView)row_view.findViewById(R.id.textView_file_name);
		TextView textView_description = (TextView)row_view.findViewById(R.id.textView_description);
		TextView textView_date = (TextView)row_view.findViewById(R.id.textView_date);
		TextView textView_description2 = (TextView)row_view.findViewById(R.id.textView_description2);


		// Any favourite value above zero lights the star.
		if(fe.getFav()>0){
			imageView_star.setImageDrawable(star_active);
		} else 
			imageView_star.setImageDrawable(star_inactive);


		// The group position goes under the star's id and the child position under the file name's
		// id, on both star and row, so a listener can rebuild the pair and find the entity.
		imageView_star.setTag(R.id.imageView_star,  groupPosition);
		imageView_star.setTag(R.id.textView_file_name,  childPosition);
		row_view.setTag(R.id.imageView_star,  groupPosition);
		row_view.setTag(R.id.textView_file_name,  childPosition);

		textView_file_name.setText(fe.getName());      	

		if(lang == LANG_BOTH){
			// Nulls become empty first. Czech "" with English "Act" gives "Act", Czech "Law" with
			// English "" gives "Law", both filled and different gives "Law\nAct", and equal texts
			// show once.
			String des_cz  = fe.getDes_cz()==null ? "": fe.getDes_cz();
			String des_en = fe.getDes_en()==null ? "": fe.getDes_en();
			if(!des_cz.equals(des_en)){
				if(des_en.length() > 0 && des_cz.length() > 0)
					des_cz += (des_en==null?"":"\n"+des_en);
				else if(des_en.length() > 0)
					des_cz=des_en;
			}
			textView_description.setText(des_cz);
		} else if (lang == LANG_CZ){
			// The raw getter is used, so a null description reaches setText unchanged.
			textView_description.setText(fe.getDes_cz());
		} else {
			textView_description.setText(fe.getDes_en());
		}


		textView_description2.setText(fe.getFname());

		// getDate must return a value the formatter accepts.
		textView_date.setText(sdf.format(fe.getDate()));



		if(onClickListener != null){
			// Reattached on each bind; the listener tells stars apart by the two position tags.
			imageView_star.setOnClickListener(onClickListener);
		}

		// ERR_OK shows the downloaded check, ERR_NOT_ON_SERVER the alert icon, and every other
		// status the empty radio icon.
		switch (fe.getStatus()) {
		case ERR_OK:
			imageViewStatus.setImageDrawable(status_downloaded);
			break;
		case ERR_NOT_ON_SERVER:
			imageViewStatus.setImageDrawable(status_error);
			break;
		default:
			imageViewStatus.setImageDrawable(status_not_downloaded);
			break;
		}

		return row_view;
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
		// getGroup gives null for a position past the end, so the list must only ask for positions
		// below getGroupCount.
		Section s = (Section)getGroup(groupPosition);
		name.setText(s.getName());
		// For lang 0, a non-empty English text is appended on a new line unless it equals the Czech
		// text. A missing text counts as empty.
		if(lang == LANG_BOTH){
			String des_cz  = s.getDes_cz()==null ? "": s.getDes_cz();
			String des_en = s.getDes_en()==null ? "": s.getDes_en();
			if(!des_cz.equals(des_en) && des_en.length() > 0) des_cz += (des_cz.length() > 0 ? "\n" : "")+des_en;
			description.setText(des_cz);
		} else if (lang == LANG_CZ){
			description.setText(s.getDes_cz());
		} else {
			description.setText(s.getDes_en());
		}
		
		return row_view;

	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Counts the entities under the section's first entity. A group position past the end, or
		// a null child list, gives 0.
		return ftype != null && ftype.getSections() != null && ftype.getSections().size()>groupPosition && ftype.getSections().get(groupPosition).getEntities().get(0).getEntities() != null ? ftype.getSections().get(groupPosition).getEntities().get(0).getEntities().size(): 0;
	}

	@Override
	public int getGroupCount() {
		// One group per section, or none when the type or its section list is null.
		return ftype != null && ftype.getSections() != null ? ftype.getSections().size(): 0;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Reads the child through the first entity of the section, as getChild does; only a file
		// with a non-null local path can be selected.
		FileEntity e = (FileEntity) ftype.getSections().get(groupPosition).getEntities().get(0).getEntities().get(childPosition);
		if(e != null){
			return e.getLocal_path()!= null;
		}
		return false;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids restart at 0 in each group, so the same id appears under several groups.
		return childPosition;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public Object getGroup(int groupPosition) {
		// Null for a null type, a null section list or a position past the end.
		return ftype != null && ftype.getSections() != null && ftype.getSections().size()>groupPosition ? ftype.getSections().get(groupPosition) : null;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are positions, so they do not follow the data when setFtype replaces it.
		return false;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Walks type, sections, the group, the first entity's child list and the child, returning
		// null as soon as one is null or a position is past the end.
		return ftype == null ? 
				null : ftype.getSections() == null ? 
						null : ftype.getSections().size() <= groupPosition ? 
								null:ftype.getSections().get(groupPosition).getEntities().get(0).getEntities() == null ? 
										null : ftype.getSections().get(groupPosition).getEntities().get(0).getEntities().size() <= childPosition ?
												null : ftype.getSections().get(groupPosition).getEntities().get(0).getEntities().get(childPosition);
	}


}
