/*
 * Describes one entry of a dynamic page: a name, a public root panel path and a map of string
 * arguments, with a text form for transport. Both constructors check the path against
 * VALID_PUBLIC_PANEL_PATTERN and throw IllegalArgumentException with a specific message when it
 * fails. addArgument and addArguments fill the argument map in builder style. encode writes the
 * three fields as a ';'-separated list whose third item is the map encoded by MapCodec, and decode
 * reads them back in that order and re-runs the path check through the constructor.
 */
package com.velmeria.esales.connector;

import com.velmeria.panel.Path;
import com.velmeria.util.string.ListCodec;
import com.velmeria.util.string.MapCodec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Public representation of a subpanel for use with the {@link DynamicPage} class.
 */
public class Subpanel {
	static final ListCodec SUBPANEL_LIST_CODEC = new ListCodec(';');
	static final MapCodec SUBPANEL_ARGUMENTS_MAP_CODEC = new MapCodec();
	
	/**
	 * Accepts a slash, a lowercase letter or underscore, then lowercase letters, digits,
	 * underscores and single hyphens that may not end the name: "/top_sellers", "/a" and "/a-b"
	 * match, while "/a--b", "/a-", "/A" and "/a/b" do not.
	 */
	private static final Pattern VALID_PUBLIC_PANEL_PATTERN = Pattern.compile("^/[_a-z](-?([_a-z0-9]+-?)*[_a-z0-9])?$");
	
	private final String name;
	private final String publicPanel;
	/**
	 * Holds the map passed in, not a copy; getArguments hands out the same map, so changes made
	 * through it show up in a later encode.
	 */
	private final Map<String, String> arguments;
	
	/**
	 * Creates a subpanel with the given name and public panel.
	 * 
	 * @param  name         the name of the subpanel
	 * @param  publicPanel  the public panel to use for the subpanel, must match  /[_a-z](-?([_a-z0-9]+-?)*[_a-z0-9])?
	 * 
	 * @throws IllegalArgumentException if publicPanel does not match /[_a-z](-?([_a-z0-9]+-?)*[_a-z0-9])?
	 * 
	 * @return the subpanel created
	 */
	public static Subpanel create(String name, String publicPanel) {
		return new Subpanel(name, publicPanel);
	}
	
	/**
	 * @see {@link Subpanel#create(String, String)}
	 */
	Subpanel(String name, String publicPanel) {
		// Starts from a fresh HashMap so addArgument and addArguments always have a mutable map to
		// write into.
		this(name, publicPanel, new HashMap<String, String>());
	}

	/**
	 * @see {@link Subpanel#create(String, String)}
	 */
	Subpanel(String name, String publicPanel, Map<String, String> arguments) throws IllegalArgumentException {
		this.name = name;
		if (validPublicPanel(publicPanel))
			this.publicPanel = publicPanel;
		else
			throw new IllegalArgumentException(invalidPublicPanelMessage(publicPanel));
		// The caller's map is kept as is, so decode's map and any map given here become this
		// subpanel's live arguments.
		this.arguments = arguments;		
	}
	
	/**
	 * Add one argument to the subpanel.
	 * 
	 * @param  name   the name of the argument
	 * @param  value  the value of the argument
	 * 
	 * @return the same subpanel instance this method was called on
	 */
	public Subpanel addArgument(String name, String value) {
		arguments.put(name, value);
		return this;
	}
	
	/**
	 * Add several arguments to the subpanel.
	 * 
	 * @param  arguments  the arguments to the panel
	 * 
	 * @return the same subpanel instance this method was called on
	 */
	public Subpanel addArguments(Map<String, String> arguments) {
		this.arguments.putAll(arguments);
		return this;
	}
	
	static String invalidPublicPanelMessage(String publicPanel) {
		// Picks the most specific reason: a missing leading slash first, then a nested path whose
		// parsed length exceeds 2, otherwise a generic message; the constructor calls it only
		// after validPublicPanel has failed.
		if (publicPanel.isEmpty() || publicPanel.charAt(0) != '/')
      return "Public panel path must start with /.";
    if (Path.parse(publicPanel).length() > 2)
      return "Subpanels in a dynamic page may only refer to public root panels.";
    return "Illegal public panel path.";
	}
	
	static boolean validPublicPanel(String publicPanel) {
		return VALID_PUBLIC_PANEL_PATTERN.matcher(publicPanel).matches();
	}
	
	String encode() {
		List<String> encodedFields = new ArrayList<>();
		encodedFields.add(name);
		encodedFields.add(publicPanel);
		// The whole argument map is squeezed into one string so it fits as the third list item.
		encodedFields.add(SUBPANEL_ARGUMENTS_MAP_CODEC.encodeMap(arguments));		
		return SUBPANEL_LIST_CODEC.encodeList(encodedFields);
	}

	static Subpanel decode(String encodedSubpanel) throws IllegalArgumentException {
		List<String> subpanelFields = SUBPANEL_LIST_CODEC.decodeList(encodedSubpanel);
		// Fields are read by position in the order encode writes them; a list with fewer than
		// three items makes List.get throw IndexOutOfBoundsException.
		String name = subpanelFields.get(0);
		String publicPanel = subpanelFields.get(1);
		Map<String, String> arguments = SUBPANEL_ARGUMENTS_MAP_CODEC.decodeMap(subpanelFields.get(2));
		return new Subpanel(name, publicPanel, arguments);
	}
	
	String getName() {
		return name;
	}

	String getPublicPanel() {
		return publicPanel;
	}

	Map<String, String> getArguments() {
		return arguments;
	}
}
