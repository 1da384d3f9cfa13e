/*
 * Static helpers that turn subscription oid lists into SubscriptionItem collections, from
 * comma-separated strings, string collections or the oids attribute of subscription elements, and
 * match oids against patterns with a star wildcard or an indexed prefix. wildCardPrefixIsSuperSet
 * is the one matching rule; containment checks, wildcard pruning, descriptor selection and device
 * param resolution all build on it. Debug output and the subscription on/off switch are read from
 * system properties on each call, so no state is kept between calls.
 */
package com.tallarix.gear.device.sub;

import com.tallarix.common.connection.util.StringParseUtils;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.structs.ParamStruct;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SubscriptionUtils {
	
	public static final String STAR_STR = "*";
	/**
	 * Escaped form of the star, for String.split, which takes a regular expression.
	 */
	public static final String STAR_STR_REGEX = "\\*";

	public static final String DUMMY_EXE_ID = "DUMMY";

	public static final String DEFAULT_PARAMETER_SPLITTER = ",";
	
	public static final String SUBSCRIPTION_TAG = "subscription";
	public static final String SUBSCRIPTION_ATTRIBUTE = "oids";

	
	//reads the system property for subscription debug mode and returns whether it is enabled
	public static boolean isDebugModeEnabled(){
	
		// Any value other than exactly lowercase false turns debug on, so FALSE or TRUE both
		// enable it.
		String subscriptionDebugMode = System.getProperty("SubscriptionDebugMode", Boolean.FALSE.toString());
		return !Boolean.FALSE.toString().equals(subscriptionDebugMode); 
		
	}
	
	public static List<SubscriptionItem> getSubscriptionList(String paramStr){
		
		return getSubscriptionList(paramStr, DEFAULT_PARAMETER_SPLITTER);
		
	}
	
	public static Collection<SubscriptionItem> getNonNullSubscriptionList(Element context) {
		
		
		List<SubscriptionItem> subscriptionList =  getSubscriptionList(context);
		
		// A null result means the element has no subscription tags at all, which is read as
		// subscribe to everything; an empty list from tags without usable oids is returned
		// unchanged.
		if(subscriptionList == null){
			subscriptionList = new ArrayList<SubscriptionItem>();
			subscriptionList.add(new SubscriptionItem(STAR_STR));
		}
		return subscriptionList;
	}
	
	public static List<SubscriptionItem> getSubscriptionList(Element context) {
	
		List<SubscriptionItem> items = new ArrayList<SubscriptionItem>();
		
		// getElementsByTagName also finds subscription elements nested at any depth below the
		// context.
		NodeList nodes = context.getElementsByTagName(SUBSCRIPTION_TAG);
		
		// Returns null rather than an empty list so callers can tell no subscription tags from
		// tags that yield no oids.
		if(nodes.getLength() == 0){
			return null;
		}
		
		for(int i = 0; i < nodes.getLength(); i++){
		
			Node node = nodes.item(i);
			
			if(node.hasAttributes()){
			
				if(node.getAttributes().getNamedItem(SUBSCRIPTION_ATTRIBUTE) != null){
					
					String oidsValue = node.getAttributes().getNamedItem(SUBSCRIPTION_ATTRIBUTE).getNodeValue();
					
					String[] oidStrings = oidsValue.split(DEFAULT_PARAMETER_SPLITTER);
					
					for(String oidToken : oidStrings){
						
						// Empty tokens, as from a trailing or doubled comma, are skipped here,
						// unlike in the string-based parser.
						if(!oidToken.equals("")){
							items.add(new SubscriptionItem(oidToken));
						}
						
					}
				}
				
			}
		
		}
		
		return items;
	}
	
	
	//checks whether the first subscription list contains every item of the second one
	public static boolean containTheSameContent(Collection<SubscriptionItem> first, Collection<SubscriptionItem> second){
		
		//if both are null, then they contain the same things
		if(first == null && second == null){
			return true;
		}
		
		//if one is null then they do not contain the same things.
		if(first == null || second == null){
			return false;
		}
		
		// Only checks that second is a subset of first, so the result can differ when the
		// arguments are swapped.
		return first.containsAll(second);
		
	}
	
	
	
	public static List<SubscriptionItem> getSubscriptionList(String paramStr, String splitor){
		
		// Null or blank input returns null, not an empty list.
		if(paramStr != null && paramStr.trim().isEmpty() == false){
		
		Collection<String> subbedParams = new ArrayList<String>();
			
		List<SubscriptionItem> list = new ArrayList<SubscriptionItem>();
		
		// The splitter is a regular expression, and tokens are not trimmed, so interior empty
		// tokens as in a,,b are kept as items.
		String[] params = paramStr.split(splitor);
		
		for(String param : params){
			
			
			// A token of digits only is treated as an index and rewritten through formatAsHex; a
			// digit string beyond int range makes parseInt throw NumberFormatException.
			if(Pattern.matches("^\\d+$", param)){
				
				int index = Integer.parseInt(param);
				param = StringParseUtils.formatAsHex(index);
				
			}
			
			// Duplicates are compared after the rewrite, and the first occurrence wins, so input
			// order is kept.
			if(!subbedParams.contains(param)){
				subbedParams.add(param);
				list.add(new SubscriptionItem(param));
			}
			
		}
			
		return list;
		
		}else{
		
			return null;
			
		}
		
	}
	
	
	/**
	 * Removes duplicate strings by equals, keeping first occurrences in order; a null collection
	 * throws.
	 */
	public static Collection<SubscriptionItem> getSubscriptionList(Collection<String> allParams){
		
		
		Collection<String> uniqueParams= new ArrayList<String>();
		
		Collection<SubscriptionItem> list = new ArrayList<SubscriptionItem>();
		
		for(String param : allParams){
			
			if(!uniqueParams.contains(param)){
				
				uniqueParams.add(param);
				list.add(new SubscriptionItem(param));
			}
			
		}
		
		return list;
	
	}
	
	public static String subscriptionListToString(Collection<SubscriptionItem> allItems){
		
		if(allItems == null){
			return "";
		}

		StringBuilder strBuffer = new StringBuilder();

		for(SubscriptionItem item : allItems){

			// Adds the comma only between items, so a single item has none.
			if(strBuffer.length() > 0){

				strBuffer.append(DEFAULT_PARAMETER_SPLITTER);
			}

			strBuffer.append(item.toString());
		}
		return strBuffer.toString();
    }
	
	
	public static <T> String listToString(Collection<T> strList){
		
		if(strList == null){
			return " null list";
		}
		if(strList.size() == 0){
			return " Empty list";
		}
		
		StringBuffer strBuffer  = new StringBuffer();
			
		
		for(T element : strList){
			strBuffer.append(element);
			// Every element, the last included, is followed by a comma and a newline.
			strBuffer.append(",\n");
		}
		
		
		return strBuffer.toString();
	}
	
	
	public static Collection<SubscriptionItem> getStarOnlySubscriptionList(){
		
		Collection<SubscriptionItem> subscriptionList = new ArrayList<SubscriptionItem>();
		
		subscriptionList.add(new SubscriptionItem(STAR_STR));
		
		return subscriptionList;
		
	}
	
	public static SubscriptionItem getStarItem(Collection<SubscriptionItem> items){
		
		if(items != null){
			
			for(SubscriptionItem item : items){
				
				// Compares the raw oid string with equals, so only an item that is exactly the
				// star matches, not a longer pattern.
				if(item.getOid().equals(STAR_STR)){
					return item;
				}
				
			}
			
		}
		
		return null;
		
	}
	
	public static boolean containsItemWithOid(Collection<SubscriptionItem> items, String oid){
		
		if(items != null){
			
			for(SubscriptionItem item : items){
				
				// True when an item equals the oid or the item's pattern covers it;
				// getItemsMatching checks the reverse direction.
				if(item.oidEquals(oid) || wildCardPrefixIsSuperSet(item.getOid(), oid) ){
					return true;
				}
				
			}
			
		}
		
		return false;
		
	}
	
	public static Collection<SubscriptionItem> getItemsMatching(Collection<SubscriptionItem> items, String oid){
		
		if(items != null){
			Collection<SubscriptionItem> matches = new ArrayList<SubscriptionItem>();
			
			for(SubscriptionItem item : items){
				
				// Here the argument is the pattern, so items whose oid the given oid covers are
				// collected.
				if(item.oidEquals(oid) || wildCardPrefixIsSuperSet(oid, item.getOid()) ){
					matches.add(item);
				}
				
			}
			
			return matches;
			
		}
		
		return null;
	}
	
	public static boolean containsItemWithOidExactMatch(Collection<SubscriptionItem> items, String oid){
		
		if(items != null){
			
			for(SubscriptionItem item : items){
				
				if(item.oidEquals(oid) ){
					return true;
				}
				
			}
			
		}
		
		return false;
	}

	
	/**
	 * Utility method to check if 'subscription' support 
	 *   has been enabled in this application.
	 *   
	 * @return true if 'subscriptions' has been enabled 
	 *   at the application level.
	 */
	public static boolean isSubscriptionSupportEnabled() {
		 
		String subSupport = System.getProperty("subscriptions");
		// An unset property enables support; only the exact value false turns it off.
		if (subSupport != null && subSupport.equals("false"))
			return false;
		else
			return true;
	}
	
	/**
	 * Tests whether the oid looks like a parameter oid.
	 * <p>
	 * 
	 * @return boolean if the oid string is a param.
	 */
	public static boolean isSubParamOid(String oid)
	{
		if (oid == null)
			return false;
		
		// StringTokenizer skips empty tokens, so a..5.b counts three tokens with 5 as the second.
		StringTokenizer tokenizer = new StringTokenizer(oid, ".");
		// first test that there are at least 3 tokens
		int tokenCount = tokenizer.countTokens();
		if (tokenCount < 3)
			return false;
		// For x.5.y the second token 5 parses, giving true; for x.y.z it fails, giving false.
		tokenizer.nextToken();
		// see if the second token can be parsed as an int
		try
		{
			Integer.parseInt(tokenizer.nextToken());
			return true;
		} 
		catch (NumberFormatException e)
		{
			return false;
		}
	}
	
	public static boolean oidContainsWildCard(String oid){
		return oid.contains(STAR_STR);
	}
	
	private static boolean isLiteralOid(String oid){
		
		// An oid is literal when it has no star and OIDUtils does not treat it as indexed.
		if(!oidContainsWildCard(oid) && !OIDUtils.isIndexedOid(oid)){
			return true;
		}
		
		return false;
		
	}
	
	private static boolean indexedOidIsSuperset(String firstOid, String secondOid){
		
		
		// Requires a dot boundary, so a.b covers a.b and a.b.c but not a.bc.
		if(!secondOid.startsWith(firstOid + ".") && !secondOid.equals(firstOid) ){
			return false;
		}
		
		return true;
		
	}
	
	//returns true if the wildcard or indexed first oid matches the second oid
	public static boolean wildCardPrefixIsSuperSet(String firstOid, String secondOid){
		
		if(firstOid == null || secondOid == null){
			return false;
		}
		
		// A literal pattern never covers anything here, even an equal oid; callers that want exact
		// matches also test oidEquals.
		if(isLiteralOid(firstOid)){
			return false;
		}
		
		if(OIDUtils.isIndexedOid(firstOid)){
			
			return indexedOidIsSuperset(firstOid, secondOid);
			
		}
		
		
		// Example a.*.c splits to a. and .c; a trailing star, as in a.*, yields a final empty
		// token.
		String[] firstOidTokens = firstOid.split(STAR_STR_REGEX, -1); //negative limit gives empty trailing strings
		
		
		// The first literal part must start the second oid; indexOf is zero only when it is a
		// prefix.
		int secondOidIndex = secondOid.indexOf(firstOidTokens[0]);
		
		if(secondOidIndex != 0){ //if the index is not zero, then the prefix doesnt match!
			return false;
		}
		
		secondOidIndex += firstOidTokens[0].length(); //increment the second oid index to after the known prefix
		
		for(int i = 1; i < firstOidTokens.length; i++){
			
			// When the pattern does not end in a star, its last literal part is found with
			// lastIndexOf so it can sit at the very end; for a.*.c against a.5.c, .c is found at
			// 3, past index 2, giving 5.
			if(i == firstOidTokens.length - 1 && !firstOid.endsWith(STAR_STR)){
				//the final literal part must sit at the end of the second oid
				int lastIndex = secondOid.lastIndexOf(firstOidTokens[i]);
				if(lastIndex < secondOidIndex){
					return false;
				}
				secondOidIndex = lastIndex + firstOidTokens[i].length();
				continue;
			}
			
			// Middle parts are found left to right from the end of the last match; an empty
			// trailing token matches at the current index, so a.* covers any oid starting with a.
			// including deeper ones.
			secondOidIndex = secondOid.indexOf(firstOidTokens[i], secondOidIndex); //start the next search after the last known character
			if(secondOidIndex < 0){
				return false;
			}
			secondOidIndex += firstOidTokens[i].length();
		}
		
		// Without a trailing star the match must consume the whole second oid; a.*.c fails on
		// a.5.c.d.
		if(!firstOid.endsWith(STAR_STR) && secondOidIndex != secondOid.length()){
			
			return false;
			
		}
		
		
		return true;
		
	}
	
	/**
	 * Keeps the first occurrence of each element by equals, in order, in quadratic time.
	 */
	public static <T> Collection<T> removeDuplicates(final Collection<T> list){
		
		ArrayList<T> newList = new ArrayList<T>();
		
		for (T element : list) {
	        if (!newList.contains(element)) {
	            newList.add(element);
	        }
	    }
	    
	    return newList;
		
	}
	
	public static String optimizeSubscriptionString(String subList){
		
		if(subList == null){
			return null;
		}
			
		// Null returns null, while a blank string becomes null in getSubscriptionList, passes
		// through optimizeWildcards as null and is printed as an empty string.
		return subscriptionListToString(optimizeWildcards(getSubscriptionList(subList)));
		
	}
	
	/**
	 * subscriptionList must be non-null; items equal by oidEquals to any minimal oid are dropped
	 * before wildcard pruning.
	 */
	public static Collection<SubscriptionItem> optimizeSubList(Collection<SubscriptionItem> subscriptionList, Collection<String> minimalSetOids){
		
		Collection<SubscriptionItem> noMinimalList = new ArrayList<SubscriptionItem>();
		
		noMinimalList.addAll(subscriptionList);
		
		if(minimalSetOids != null){
			
			for(String minOid : minimalSetOids){
			
				for(SubscriptionItem item : subscriptionList){
					
					if(item.oidEquals(minOid)){
						
						// remove drops one equal element per call, so the outer loop over minimal
						// oids handles each match.
						noMinimalList.remove(item);
						
					}
					
				}
				
			}
		
		}
		
		 return optimizeWildcards(noMinimalList);
		
	}
	
	/**
	 * Result keeps input order, and only items that no other item covers are retained.
	 */
	public static Set<SubscriptionItem> optimizeWildcards(final Collection<SubscriptionItem> subscriptionList){
		
		if(subscriptionList == null){
			return null;
		}
		
		Set<SubscriptionItem> result = new LinkedHashSet<SubscriptionItem>();
		
		Collection<SubscriptionItem> copy = new ArrayList<SubscriptionItem>();
		
		copy.addAll(subscriptionList);
		
		
		for(SubscriptionItem itemA : subscriptionList){
			
			boolean itemAIsASuperset = true;
			
			// The item is taken out of copy so it is not tested against itself.
			copy.remove(itemA);
			
			for(SubscriptionItem itemB : copy){
				
				// For a starred pattern that OIDUtils does not treat as indexed: with a.* kept
				// first, a.b.* is then covered by a.* and dropped.
				if(wildCardPrefixIsSuperSet(itemB.getOid(), itemA.getOid())){
					
					itemAIsASuperset = false;
					break;
				}
				
			}
			
			if(itemAIsASuperset){
				result.add(itemA);
				// Only kept items go back into copy, so a dropped item never prunes a later one.
				copy.add(itemA);
			}
			
		}
		
		return result;
		
	}
	
	
	public static String prettyPrint(Map<SubscriptionItem, short[]> subscriptions){
		
		if(subscriptions == null){
			return null;
		}
		
		StringBuffer strBuffer = new StringBuffer();
		
		for(SubscriptionItem item : subscriptions.keySet()){
			
			// Each value array needs at least two entries: occurrence count first, superset count
			// second.
			short[] counters = subscriptions.get(item);
			
			strBuffer.append(item.toString());
			strBuffer.append("    :::::::  ");
			
			strBuffer.append("Occurances: ");
			strBuffer.append(counters[0]);
			strBuffer.append(" \t");
			
			strBuffer.append("number of supersets: ");
			strBuffer.append(counters[1]);
			strBuffer.append("\n\t");
			
		}
		
		return strBuffer.toString();
	}
	
	public static void logDebugStatement(String str){
		if(isDebugModeEnabled()){
			System.out.println(str);
		}
	}
	
	public static Collection<String> getOidsNeedDescriptor(String[] toSubscribeOids,
			String[] toUnsubscribeOids) {
		return getOidsNeedDescriptor(toSubscribeOids, toUnsubscribeOids, null);
	}
	
	public static Collection<String> getOidsNeedDescriptor(
			String[] toSubscribeOids, String[] toUnsubscribeOids, Collection<SubscriptionItem> subscriptionsToRemoveButNotRemoved ) {
		
		// Null or empty input to subscribe returns null rather than an empty set.
		if(toSubscribeOids == null || toSubscribeOids.length == 0){
			
			logDebugStatement("\t[SubscriptionUtils.getOidsNeedDescriptor()] No oids needed descriptor");
			return null;
		}
		
		// A HashSet, so duplicate oids collapse and order is not kept.
		Collection<String> oidsNeedDescriptor = new HashSet<String>();
	
		if(toUnsubscribeOids == null || toUnsubscribeOids.length == 0){
			
			logDebugStatement("\t[SubscriptionUtils.getOidsNeedDescriptor()] All oids needed descriptor");
			oidsNeedDescriptor.addAll(Arrays.asList(toSubscribeOids));
		
		}else{
			
			for(String toSubscribeOid : toSubscribeOids){
				
				boolean isSubsetOfUnsubItem = false;
				
				for(String toUnsubscribeOid : toUnsubscribeOids){
					
					// If an unsubscribe oid is still subscribed, scanning stops with the flag
					// false, so this oid needs a descriptor; a null collection never matches here.
					if(containsItemWithOidExactMatch(subscriptionsToRemoveButNotRemoved, toUnsubscribeOid)){
						break; //if it still sub'ed, don't even check, just needs it
					}
					
					// An oid covered by an unsubscribe pattern is skipped.
					if(wildCardPrefixIsSuperSet(toUnsubscribeOid, toSubscribeOid) ){
						logDebugStatement("\t[SubscriptionUtils.getOidsNeedDescriptor()] " + toSubscribeOid + " does not need descriptor because it is subset of " + toUnsubscribeOid);
						isSubsetOfUnsubItem = true;
						break;
						
					}
					
				}
				
				if(!isSubsetOfUnsubItem){
					oidsNeedDescriptor.add(toSubscribeOid);
				}
				
				
				
			}
			
		}
		
		if(SubscriptionUtils.isDebugModeEnabled()){
			System.out.println("\t[SubscriptionUtils.getOidsNeedDescriptor()] oids needed descriptor: ");
			for(String oid : oidsNeedDescriptor){
				System.out.println("\t\t" + oid);
			}
		}
		
		return oidsNeedDescriptor;
		
	}
	
	
	/**
	 * Keeps device order; a literal pattern matches nothing here because wildCardPrefixIsSuperSet
	 * rejects literals.
	 */
	private static Collection<Param<?>> resolveMatchingParams(String wildcardMatcher, Param<?>[] deviceParams){
		
		Collection<Param<?>> matchingOids = new LinkedHashSet<Param<?>>();
		
		for(Param<?> param : deviceParams){
			
			String potentialOid = param.getOid().toString();
			if(SubscriptionUtils.wildCardPrefixIsSuperSet(wildcardMatcher, potentialOid)){
				matchingOids.add(param);
			}
			
		}
		
		return matchingOids;
		
	}
	
	public static Collection<Param<?>> resolveMatchingParams(Collection<String> unresolvedOids, Device device) {
	
		// Linked set, so params matched by several oids appear once, in first-added order.
		Collection<Param<?>> expandedList = new LinkedHashSet<>();
				
		Param<?>[] allParams = device.getParams().getOrderedParams(false);		

		for(String unresolvedOid : unresolvedOids){
			
			if(SubscriptionUtils.isLiteralOid(unresolvedOid)){
				
				// Literal oids are looked up directly, with no check set, so the param is never
				// skipped.
				SubscriptionUtils.addIfParentIsMissing(expandedList, null, device.getParam(OIDUtils.getFrom(unresolvedOid)));
				
			}else{
				
				Collection<Param<?>> matchingOids = resolveMatchingParams(unresolvedOid, allParams);
				
				for(Param<?> p : matchingOids){
					
					// Passing the matches as check set skips a param whose structure also matched,
					// leaving only the parent.
					SubscriptionUtils.addIfParentIsMissing(expandedList, matchingOids, p);
				}
				
			}
			
		}
		
		return expandedList;
		
	}
	
	
	public static Collection<Param<?>> resolveMatchingWildcardParams(Collection<String> unresolvedOids, Device device) {
		
		Collection<Param<?>> matchingParams = new LinkedHashSet<>();
		
		Param<?>[] allParams = device.getParams().getOrderedParams(false);

		for(String unresolvedOid : unresolvedOids){
			
			// Unlike resolveMatchingParams, literal oids add nothing here and children are not
			// pruned under their structure.
			matchingParams.addAll(resolveMatchingParams(unresolvedOid, allParams));
			
		}
		
		return matchingParams;
		
	}
	
	
	protected static void addIfParentIsMissing(Collection<Param<?>> paramSet,
			Collection<Param<?>> checkSet, Param<?> p) {
		
		ParamStruct struct = ParamStruct.getStructure(p);
		
		// The param is skipped only when a check set is given and its structure is in it.
		if(struct != null && checkSet != null && checkSet.contains(struct)) {
			return;
		}
		
		paramSet.add(p);
		
	}

	public static Collection<String> getNonWildcardOids(String[] oids) {
		
		// Keeps oids without a star, including indexed ones; a null array throws.
		return Arrays.stream(oids)
				.filter(oid -> !oidContainsWildCard(oid))
				.collect(Collectors.toCollection(ArrayList::new));
		
	}
}
