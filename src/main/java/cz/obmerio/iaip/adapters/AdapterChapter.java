/*
 * Backs a flat list in which each row is either a file entry or a chapter heading, both taken from
 * one list of Chapter objects. getView reuses or inflates list_item_child, tags the row and its
 * star with the position, then fills it by the item's exact class. FileEntity rows get a star,
 * description, file name, date and status icon; any other item is drawn as a heading with those
 * icons hidden and a light blue background. setLang and setItems swap the language or the data and
 * ask the list to redraw.
 */
package cz.obmerio.iaip.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cz.obmerio.iaip.R;
import cz.obmerio.iaip.constants.Constant;
import cz.obmerio.iaip.objects.Chapter;
import cz.obmerio.iaip.objects.FileEntity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class AdapterChapter extends BaseAdapter implements Constant{

	/**
	 * Rows shown by the list; may be null, in which case getCount reports no rows. Only the
	 * reference is stored, so edits to the list show after notifyDataSetChanged.
	 */
	ArrayList<Chapter> entities;
	Context context;
	/**
	 * Chooses which descriptions rows show: LANG_BOTH, LANG_CZ, or English for any other value.
	 */
	int lang = 0;
	/**
	 * Loaded once in the constructor and shared by every row this adapter binds.
	 */
	Drawable star_active, star_inactive, status_not_downloaded, status_downloaded, status_error;
	View.OnClickListener onClickListener;
	/**
	 * Formats a file date as day, month and four-digit year, separated by a dot and a space.
	 */
	SimpleDateFormat sdf = null;
	/**
	 * context must be non-null, since it is used at once to load the icons; onClickListener may be
	 * null, in which case stars get no listener.
	 */
	public AdapterChapter(ArrayList<Chapter> entities, Context context, int lang, View.OnClickListener onClickListener){
		this.entities = entities;
		this.context = context;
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
	public void setItems(ArrayList<Chapter> entities){
		this.entities = entities;
		this.notifyDataSetChanged();
	}
	@Override
	public int getCount() {
		return entities != null? entities.size() : 0;
	}
	@Override
	public boolean isEnabled(int position) {
		
		// A null list or a null entry makes the row disabled; a position past the end throws, as
		// ArrayList.get does.
		if(entities == null || entities.get(position) == null){
			return false;
		}
			Object entity = entities.get(position);
			if(entity != null)
				return true;
			else 
				return false;
		
	}
	@Override
	public Object getItem(int position) {
		// Null entries are returned as they are; null is returned for every position only when the
		// list itself is null.
		return entities != null? entities.get(position) : null;
	}
	@Override
	public long getItemId(int position) {
		// Every row reports the same id, 0.
		return 0;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Object item = getItem(position);
		
		View row_view;

		// A recycled view keeps whatever the last bind set, so each branch below must set or clear
		// every field it shares with the other branch.
		if(convertView != null){
			row_view = convertView;

		}
		else {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row_view = inflater.inflate(R.layout.list_item_child, parent, false);
		}

		// A null item leaves the row exactly as it was inflated or recycled.
		if(item != null){
			ImageView imageView_star = (ImageView)row_view.findViewById(R.id.imageView_star);
			ImageView imageViewStatus = (ImageView)row_view.findViewById(R.id.imageView_status);

			TextView textView_file_name = (TextView)row_view.findViewById(R.id.textView_file_name);
			TextView textView_description = (TextView)row_view.findViewById(R.id.textView_description);
			TextView textView_date = (TextView)row_view.findViewById(R.id.textView_date);
			TextView textView_description2 = (TextView)row_view.findViewById(R.id.textView_description2);


			// The position goes under both keys, on the star and on the row, so the shared click
			// listener can read it back from whichever view was clicked.
			imageView_star.setTag(R.id.imageView_star,  position);
			imageView_star.setTag(R.id.textView_file_name,  position);
			row_view.setTag(R.id.imageView_star,  position);
			row_view.setTag(R.id.textView_file_name,  position);

			// Exact class comparison: only an object whose class is FileEntity itself takes this
			// branch; anything else is drawn as a heading.
			if(item.getClass() == FileEntity.class){


				FileEntity fe = ((FileEntity)item);

				// Any favourite value above zero lights the star.
				if(fe.getFav()>0){
					imageView_star.setImageDrawable(star_active);
				} else 
					imageView_star.setImageDrawable(star_inactive);

				textView_file_name.setText(fe.getName());


				String des_cz  = fe.getDes_cz();
				String des_en = fe.getDes_en();

				if(des_en == null)  
					des_en = "";
				if(des_cz == null)  
					des_cz = "";


				// lang 0 shows both descriptions, 1 only Czech, otherwise only English
				if(lang == LANG_BOTH){
					// Nulls are already empty here. Czech "Law" with English "Act" gives
					// "Law\nAct", Czech "" with English "Act" gives "Act", and equal texts are
					// shown once.
					if(!des_cz.equals(des_en)) {
						if(des_en.length() > 0 && des_cz.length() > 0)
							des_cz += "\n"+des_en;
						else if(des_en.length() > 0)
							des_cz=des_en;
					}

					textView_description.setText(des_cz);
				} else if (lang == LANG_CZ){
					// The raw getter is used here, so a null description reaches setText
					// unchanged.
					textView_description.setText(fe.getDes_cz());
				} else {
					textView_description.setText(fe.getDes_en());
				}


				textView_description2.setText(fe.getFname());

				// getDate must return a value the formatter accepts.
				textView_date.setText(sdf.format(fe.getDate()));

				if(onClickListener != null){
					// The listener is attached again on each bind and tells rows apart by the tags
					// set above.
					imageView_star.setOnClickListener(onClickListener);
				}

				// ERR_OK shows the downloaded check, ERR_NOT_ON_SERVER the alert icon, and every
				// other status the empty radio icon.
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

				// Set on every bind because a recycled heading row would still carry the blue
				// background.
				row_view.setBackgroundColor(context.getResources().getColor(android.R.color.white));
				imageViewStatus.setVisibility(View.VISIBLE);
				imageView_star.setVisibility(View.VISIBLE);

			} 
			else {
				Chapter chapter = ((Chapter)item);

				// INVISIBLE, not GONE, so the icons keep their space in the layout.
				imageViewStatus.setVisibility(View.INVISIBLE);
				imageView_star.setVisibility(View.INVISIBLE);
				textView_date.setText("");

				row_view.setBackgroundColor(context.getResources().getColor(R.color.blue_light));

				if(lang == LANG_BOTH){
					String des_cz  = chapter.getDes_cz();
					String des_en = chapter.getDes_en();
					if(des_cz == null)
						des_cz="";

					// Only a null Czech text becomes empty here. Czech null with English "Act"
					// traces to "" then "\nAct"; a null English text leaves the Czech text alone.
					if(!des_cz.equals(des_en)){
						des_cz += (des_en==null?"":"\n"+des_en);
					}
					textView_description.setText(des_cz);
				}else if(lang == LANG_CZ) {
					textView_description.setText(chapter.getDes_cz());
				}else {
					textView_description.setText(chapter.getDes_en());
				}

				// Clears the file-name line a recycled file row would otherwise still show.
				textView_description2.setText("");
				textView_file_name.setText(chapter.getName());

			}
		}
		return row_view;
	}

}
