/*
 * Turns the guide's JSON text into model objects. parseJsonString builds the root object, and the
 * private readers pull a BundleConfig, a HomeConfig, the destination's HTML and the list of Pois
 * with their experiences and pictures from fixed key paths. Each reader catches JSON errors and
 * returns what it built so far, so callers get partial or default objects instead of exceptions.
 * The POI reader also creates a DrawableManager from the stored context to look up bundled assets.
 */
package com.evsavel.guides.helpers;

import android.content.Context;

import com.evsavel.guides.objects.BundleConfig;
import com.evsavel.guides.objects.Experience;
import com.evsavel.guides.objects.HomeConfig;
import com.evsavel.guides.objects.Picture;
import com.evsavel.guides.objects.Poi;
import com.evsavel.guides.util.DrawableManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONParserHelper {
	
	private Context mContext;
	/**
	 * Holds the last successfully parsed root between calls.
	 */
	private JSONObject mJson;

	private DrawableManager imageLoader;
	
	public JSONParserHelper(Context mcontext){
		this.mContext = mcontext;
	}

	public JSONObject parseJsonString(String json_string){

		try
		{
			// On a parse error mJson keeps its previous value, so a bad string returns the last
			// good result, or null before any success.
			mJson = new JSONObject( json_string );
		}
		catch(Exception e)
		{

		}
		
		return mJson;
	}
	
	private BundleConfig getBundleConfigFromJson(JSONObject json)
	{
		/*
		 * Return a Global Config object
		 */
		BundleConfig mBundleConfig = new BundleConfig();
		try {
			
			JSONObject config = json.getJSONObject("config");
			mBundleConfig.setDestinationName(config.getString("destination_name"));
			mBundleConfig.setMapSpanKm(config.getString("dest_map_initial_span_in_km"));
			mBundleConfig.setMapCenterLatitude(config.getJSONObject("destination_center_geo").getString("lat"));
			mBundleConfig.setMapCenterLongitude(config.getJSONObject("destination_center_geo").getString("lon"));
			mBundleConfig.setBundleHost(config.getString("bundle_host"));
			
			// Reached only if every key above was read; on a missing key, the setters already
			// called keep their values and the valid flag is not set here.
			mBundleConfig.setIsValid(true);
		
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return mBundleConfig;
	}
	
	private HomeConfig getHomeConfigFromJson(JSONObject json)
	{
		/*
		 * Return a Global Home object
		 */
		
		HomeConfig mHomeConfig = new HomeConfig();
		
		try {
			
			//Se carga el json con la configuración de la home desde el arbol 
			JSONObject config = json.getJSONObject("config").getJSONObject("home");
			
			//Se carga el json con la configuración del autor de la home desde el arbol
			JSONObject wconfig = json.getJSONObject("config").getJSONObject("home").getJSONObject("experience_writer");
			
			mHomeConfig.setExperienceText(config.getString("experience_text"));
			mHomeConfig.setWriterId(wconfig.getString("id"));
			mHomeConfig.setWriterName(wconfig.getString("name"));
			mHomeConfig.setWriterUsername(wconfig.getString("username"));
			mHomeConfig.setWriterAvatar(wconfig.getString("avatar"));
			mHomeConfig.setHtmlInfo(config.getString("html_info"));			
			// As in the bundle reader, the object is marked valid only when all home and
			// experience_writer keys were present.
			mHomeConfig.setIsValid(true);
		
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return mHomeConfig;
	}
	
	private String getHtmlInfoFromJson(JSONObject json){
		
		/*
		 *  Devuelve un HTML con la infromaciÃ³n extra del destino
		 */
		
		String html = "";
		
		try {
			// A missing level anywhere in destination_info, home or html_content leaves the empty
			// string.
			html = json.getJSONObject("destination_info").getJSONObject("home").getString("html_content");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return html;
	}

	private ArrayList<Poi> getArrayPoiFromJson( JSONObject json )
	{	
		ArrayList<Poi> mPois = new ArrayList<Poi>();
		
		//Instancia de la clase para obtener datos o assets
		imageLoader=new DrawableManager(mContext);
		
	    ArrayList<String> categories = new ArrayList<String>();
	    // Categories are read in this fixed order, so the result lists all tosee POIs before toeat
	    // and tosleep ones.
	    categories.add("tosee");
	    categories.add("toeat");
	    categories.add("tosleep");

			
		for(int index=0; index<categories.size(); index++){
			
			String category = categories.get(index);
			// The try is per category: a bad POI stops the rest of its category, keeps the POIs
			// already added and moves on to the next category.
			try{	
			JSONArray arrayPois = json.getJSONObject("pois").getJSONObject(category).getJSONArray("data");
				for (int i = 0; i < arrayPois.length(); i++)
				{
					/*Obtenemos el POI*/
					JSONObject jpoi = arrayPois.getJSONObject(i);
	
					/*Instanciamos y completamos el objeto Poi*/
					Poi poi = new Poi();
					poi.setId(jpoi.getString("id"));
					poi.setName(jpoi.getString("PoiTitle"));
					poi.setCategory(jpoi.getString("PoiSubType"));
					
					// The flag is compared as the string "1"; the video key is read only for
					// selections, so other POIs may omit it.
					if(jpoi.getString("selection").equals("1")){
						poi.setIsSelection(true);
						poi.setSelectionVideo(jpoi.getString("selection_vimeo_video"));
					} else {
						poi.setIsSelection(false);
					}
					
					poi.setAddress(jpoi.getString("PoiAddress"));
					poi.setPhone(jpoi.getString("PoiTelephone"));
					// geo is read as [latitude, longitude], and each element is turned into a
					// string whatever its JSON type.
					poi.setLatitude(""+jpoi.getJSONArray("geo").get(0));
					poi.setLongitude(""+jpoi.getJSONArray("geo").get(1));
					// The counts are the server's count fields, not the lengths of the data arrays
					// read below.
					poi.setCantExperiences(jpoi.getJSONObject("Exps").getString("count"));
					poi.setCantPictures(jpoi.getJSONObject("Pics").getString("count"));
					
					/*Fin del objeto POI*/
					
					/*Obtenemos las experiencias*/
						ArrayList<Experience> experiences = new ArrayList<Experience>();
						JSONArray arrayExps = jpoi.getJSONObject("Exps").getJSONArray("data");
						for (int y = 0; y < arrayExps.length(); y++)
						{
							
							
							JSONObject jexp = arrayExps.getJSONObject(y);
							Experience exp = new Experience();
							exp.setId(jexp.getString("id"));
							exp.setUserName(jexp.getString("userName"));
							Boolean userAvatarExists = imageLoader.checkIfAssetExists("avatars/"+jexp.getString("userAvatar").replace("80x80", "30x30"));
							
							exp.setTitle(jexp.getString("expTitle"));
							exp.setDate(jexp.getString("date"));
							exp.setContent(jexp.getString("expText"));

			
							/*Fin del objeto Experience*/
							experiences.add(exp);
						}
					poi.setExperiences(experiences);
					/*Fin de objeto Experience*/
					
					/*Obtenemos las fotos*/
					ArrayList<Picture> pictures = new ArrayList<Picture>();
					JSONArray arrayPics = jpoi.getJSONObject("Pics").getJSONArray("data");
					for (int z = 0; z < arrayPics.length(); z++)
					{
						JSONObject jpic = arrayPics.getJSONObject(z);
						Picture pic = new Picture();
						pic.setTitle(jpic.getString("title"));
						pic.setUrl(jpic.getString("url"));
						Boolean picExists = imageLoader.checkIfAssetExists("imagenes/"+jpic.getString("filename"));
						pic.setFilename(jpic.getString("filename"));
						/*Fin del objeto Picture*/
						pictures.add(pic);
					}
					// The POI is added only after its experiences and pictures parse, so no
					// half-filled Poi reaches the list.
					poi.setPictures(pictures);
					/*Fin de objeto Picture*/
					
					/*Agregamos el Poi a la lista*/
					mPois.add(poi);
					
				}
			} catch(Exception e){
				e.printStackTrace();
			}	
		}
        /*return the list of Pois*/
		return mPois;
	}
}
