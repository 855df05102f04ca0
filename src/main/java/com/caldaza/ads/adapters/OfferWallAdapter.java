/*
 * Fills an offer wall list from a copy of the given items, reusing row views through a holder kept
 * in each row's tag. Each row shows the app icon loaded with Glide, the name, a download count
 * shortened above 9999, and one of three buttons chosen by the coin value and whether the package
 * is installed. Every clickable part of a row reports the same position and item to the Listener
 * given through setListener.
 */
package com.caldaza.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.caldaza.ads.R;
import com.caldaza.ads.models.MOfferWallItem;
import com.caldaza.ads.utils.Utils;

import java.util.ArrayList;

public class OfferWallAdapter extends BaseAdapter {

	/**
	 * Caches a row's child views; it is stored as the row's tag so recycled rows skip the
	 * findViewById lookups.
	 */
	private static class Holder {

		public ImageView imvAppIcon;
		public TextView tvName;
		public Button btnCoin;
		public TextView tvCountDownloaded;
		public Button btnOpen;
		public Button btnInstall;
	}

	public interface Listener {
		/**
		 * Call when click an item in list.
		 * 
		 * @param position
		 *            - position.
		 * @param offerWallItem
		 *            - item.
		 */
		public void onItemSelected(int position, MOfferWallItem offerWallItem);
	}

	/**
	 * The constructor copies the given items into this list; setItems replaces the list itself.
	 */
	protected ArrayList<MOfferWallItem> items = new ArrayList<MOfferWallItem>();

	protected Activity mContext;

	protected Listener listener;

	/**
	 * Overwritten on every getView call, so it only holds the holder of the row being bound.
	 */
	private Holder holder;

	public OfferWallAdapter(Activity context, ArrayList<MOfferWallItem> items) {
		super();
		this.mContext = context;
		this.items.addAll(items);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public MOfferWallItem getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		View v = view;
		if (v == null) {
			v = View.inflate(getContext(), R.layout.item_offerwall, null);

			holder = new Holder();
			holder.imvAppIcon = (ImageView) v.findViewById(R.id.img_app_icon);
			// Placeholder background shown behind the icon until Glide fills it.
			holder.imvAppIcon.setBackgroundResource(R.drawable.no_image);
			holder.tvName = (TextView) v.findViewById(R.id.tv_name_game);

			holder.tvCountDownloaded = (TextView) v.findViewById(R.id.tv_number);

			holder.btnOpen = (Button) v.findViewById(R.id.btn_open);
			holder.btnInstall = (Button) v.findViewById(R.id.btn_install);
			holder.btnCoin = (Button) v.findViewById(R.id.btn_coin_item);
			v.setTag(holder);

		} else {
			holder = (Holder) v.getTag();
		}

		final MOfferWallItem item = items.get(position);

		// Loading into a recycled view replaces the earlier Glide request for that view.
		Glide.with(mContext).load(item.getAppIconUrl()).into(holder.imvAppIcon);
		holder.tvName.setText(item.getName());

		// The count is parsed from a string on every bind; integer division truncates, so 12345
		// becomes 12 and shows "12K", while 9999 shows as is.
		int downloaded = Integer.parseInt(item.getCountDownloaded());

		if (downloaded > 9999) {
			downloaded = downloaded / 1000;
			holder.tvCountDownloaded.setText(downloaded + "K");
		} else {
			holder.tvCountDownloaded.setText(downloaded + "");
		}
		int coin = item.getCoin();

		// Without coins the row offers Open if the package is installed, otherwise Install. With
		// coins, only the coin button shows, for example "+5".
		if (coin <= 0) {
			holder.btnCoin.setVisibility(View.INVISIBLE);
			if (Utils.isPackageInstalled(getContext(), item.getPackageName())) {
				holder.btnOpen.setVisibility(View.VISIBLE);
				holder.btnInstall.setVisibility(View.INVISIBLE);
			} else {
				holder.btnInstall.setVisibility(View.VISIBLE);
				holder.btnOpen.setVisibility(View.INVISIBLE);
			}
		} else {
			holder.btnCoin.setVisibility(View.VISIBLE);
			holder.btnOpen.setVisibility(View.INVISIBLE);
			holder.btnInstall.setVisibility(View.INVISIBLE);
			holder.btnCoin.setText("+" + coin);
			holder.btnCoin.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View clicked) {
					if (listener != null)
						listener.onItemSelected(position, item);

				}
			});

		}
		// All listeners are set again on every bind, so a recycled row reports its current
		// position and item, not those of the row it showed before.
		v.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View clicked) {
				if (listener != null)
					listener.onItemSelected(position, item);

			}
		});
		holder.imvAppIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View clicked) {
				if (listener != null)
					listener.onItemSelected(position, item);

			}
		});
		holder.btnOpen.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View clicked) {
				if (listener != null)
					listener.onItemSelected(position, item);

			}
		});
		holder.btnInstall.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View clicked) {
				if (listener != null)
					listener.onItemSelected(position, item);

			}
		});

		return v;
	}

	/**
	 * Keeps the caller's list without copying it, and does not call notifyDataSetChanged.
	 */
	public void setItems(ArrayList<MOfferWallItem> items) {
		this.items = items;
	}

	/**
	 * Get the activity used as context.
	 */
	protected Context getContext() {
		// Returns the Activity given to the constructor, used for inflating rows and checking
		// installed packages.
		return mContext;
	}

	/**
	 * @param listener
	 *            - the listener.
	 */
	public void setListener(Listener listener) {
		this.listener = listener;
	}

}
