/*
 * Downloads and parses the weather XML for one city name inside the constructor, blocking the
 * calling thread on the network. It fills a WeatherSet and the matched city name, which the
 * getters return afterwards. The pull parser walks the events once, and flags record which section
 * is open. Each value tag's "data" attribute goes either to the current condition or to the most
 * recently appended forecast entry.
 */
package com.meltetor.myclock;

import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class GoogleWeatherHandler 
{
	private boolean in_forecast_information 	= false;
	/**
	 * Each flag is set on its section's start tag and cleared on its end tag, and day_of_week,
	 * icon and condition use these flags to choose where their value goes.
	 */
	private boolean in_current_conditions 		= false;
	private boolean in_forecast_conditions 		= false;
	/**
	 * Set when unit_system is "SI". When it is not set, low and high are converted from
	 * Fahrenheit, so unit_system has to come before them in the feed.
	 */
	private boolean usingSITemperature 			= false;
	WeatherSet myWeatherSet 					= new WeatherSet();
	/**
	 * Stays empty unless a city tag is parsed, and cityFound relies on that.
	 */
	String city				 					= "";
	
	/**
	 * Construct a new object using specified city.
	 * @param cityName - the city used to retrieve weather
	 */
	public GoogleWeatherHandler(String cityName) 
	{
		// Any exception ends parsing silently. Fields read before it keep their values, and city
		// stays "" if it was never reached. The feed's stream is closed either way.
		java.io.InputStream stream = null;
		try
      	{
			// Encodes the name for the query string, e.g. "New York" becomes "New+York".
			cityName = URLEncoder.encode(cityName, "UTF-8");          	
			URL url = new URL("http://www.google.com/ig/api?weather=" + cityName);
			
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();			
			stream = url.openStream();
			xpp.setInput(stream, "ISO-8859-1");
			int eventType;
			// The first next() moves past the document start. Each pass then handles the current
			// event and advances at the bottom, and the loop ends once next() reaches
			// END_DOCUMENT.
			eventType = xpp.next();
			while (eventType != XmlPullParser.END_DOCUMENT) 
			{
				eventType = xpp.getEventType();			
				// getName is null for text events, but only the START_TAG and END_TAG branches use
				// tagName.
				String tagName = xpp.getName(); 
			
				if (eventType == XmlPullParser.START_TAG) 
				{
					if (tagName.equals("forecast_information"))
						in_forecast_information = true;
					else if (tagName.equals("current_conditions"))
					{
						// Each current_conditions section replaces any earlier current condition.
						myWeatherSet.setWeatherCurrentCondition(new WeatherCurrentCondition());
						in_current_conditions = true;
					}
					else if (tagName.equals("forecast_conditions"))
					{
						// Each forecast_conditions section appends one entry, and its child tags
						// then fill that entry through getLastWeatherForecastCondition.
						myWeatherSet.getWeatherForecastConditions().add(new WeatherForecastCondition());
						in_forecast_conditions = true;
					}
					else
					{
						// value stays "" when the tag has no "data" attribute. For the temperature
						// tags parseInt then throws, and the outer catch ends all parsing.
						String value = "";
						int count = xpp.getAttributeCount();
						for (int i = 0; i < count; i++) 
						{
							String name = xpp.getAttributeName(i);
							String val = xpp.getAttributeValue(i);
							if (name != null && name.equals("data")) 
							{
								value = val;
							}
						}
						if (tagName.equals("city"))
							city = value;
						else if (tagName.equals("postal_code")) {}
						else if (tagName.equals("latitude_e6")) {}
						else if (tagName.equals("longitude_e6")) {}
						else if (tagName.equals("forecast_date")) {}
						else if (tagName.equals("current_date_time")) {}
						else if (tagName.equals("unit_system"))
						{
							if (value.equals("SI"))
								usingSITemperature = true;
						}
						else if (tagName.equals("day_of_week")) 
						{
							if (in_current_conditions)
								myWeatherSet.getWeatherCurrentCondition().setDayofWeek(value);
							else if (in_forecast_conditions)
								myWeatherSet.getLastWeatherForecastCondition().setDayofWeek(value);
						}
						else if (tagName.equals("icon")) 
						{
							if (in_current_conditions)
								myWeatherSet.getWeatherCurrentCondition().setIconURL(value);
							else if (in_forecast_conditions)
								myWeatherSet.getLastWeatherForecastCondition().setIconURL(value);
						}
						else if (tagName.equals("condition")) 
						{
							if (in_current_conditions)
								myWeatherSet.getWeatherCurrentCondition().setCondition(value);
							else if (in_forecast_conditions)
								myWeatherSet.getLastWeatherForecastCondition().setCondition(value);
						}
						else if (tagName.equals("temp_f")) 
						{
							// temp_f and temp_c are stored as given and always go to the current
							// condition, whichever section is open.
							int temp = Integer.parseInt(value);
       						myWeatherSet.getWeatherCurrentCondition().setTempFahrenheit(temp);
						}
						else if (tagName.equals("temp_c")) 
						{
								int temp = Integer.parseInt(value);
								myWeatherSet.getWeatherCurrentCondition().setTempCelcius(temp);
						}
						else if (tagName.equals("humidity")) 
						{
							myWeatherSet.getWeatherCurrentCondition().setHumidity(value);
						}
						else if (tagName.equals("wind_condition")) 
						{
							myWeatherSet.getWeatherCurrentCondition().setWindCondition(value);
						}
						else if (tagName.equals("low")) 
						{
								// The forecast low and high are always stored in Celsius. Non-SI
								// values pass through WeatherUtils.fahrenheitToCelsius first.
								int temp = Integer.parseInt(value);
								if (usingSITemperature)
									myWeatherSet.getLastWeatherForecastCondition().setTempMinCelsius(temp);
								else
									myWeatherSet.getLastWeatherForecastCondition().setTempMinCelsius(WeatherUtils.fahrenheitToCelsius(temp));
						}
						else if (tagName.equals("high")) 
						{
								int temp = Integer.parseInt(value);
								if (usingSITemperature)
									myWeatherSet.getLastWeatherForecastCondition().setTempMaxCelsius(temp);
								else
									myWeatherSet.getLastWeatherForecastCondition().setTempMaxCelsius(WeatherUtils.fahrenheitToCelsius(temp));								
						}
					}
				}
				else if (eventType == XmlPullParser.END_TAG) 
				{
					if (tagName.equals("forecast_information")) 
						in_forecast_information = false;
					else if (tagName.equals("current_conditions")) 
						in_current_conditions = false;
					else if (tagName.equals("forecast_conditions")) 
						in_forecast_conditions = false;
				}
				
				eventType = xpp.next();				
			}
		} 
      	catch (Exception ex) 
      	{
		}
		finally
		{
			// stream is still null if the failure came before openStream, and the resulting
			// exception from close is absorbed here.
			try { stream.close(); } catch (Exception ex) {}
		}
	}
	
	/**
	 * Returns whether or not at least one city was found matching the specified city.
	 * @return - true if the city was found
	 */
	public boolean cityFound() 
	{ 
		// True only after a city tag has been parsed, so a failed download or an unmatched name
		// gives false.
		return !"".equals(city);
	}
	
	/**
	 * Returns the name of the city we have retrieved the weather for.
	 * @return - the city found that matches the specified string
	 */
	public String getCity() 
	{ 
		return city; 
	}

	/**
	 * Returns a WeatherCurrentCondition object
	 * @return - the object representing current weather conditions
	 */
	public WeatherCurrentCondition getCurrentWeather() 
	{ 
		return myWeatherSet.getWeatherCurrentCondition(); 
	}

	/**
	 * Returns an ArrayList of WeatherForecastConditions objects
	 * @return - a list of objects representing forecast weather conditions
	 */
	public ArrayList<WeatherForecastCondition> getForecastWeather() 
	{ 
		return myWeatherSet.getWeatherForecastConditions(); 
	}
}
