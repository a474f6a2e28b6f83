/*
 * Holds the Michelin guide attributes of one place in a mutable bean that gson fills from vendor
 * JSON and writes back out. Every attribute except groupType and mediaRelationship is a
 * RichAttributeData, and each is read and changed through a plain getter and setter with no
 * checks. A field tagged with SerializedName binds to that snake_case JSON key. An untagged field
 * binds to its Java name under gson's default naming, so renaming an untagged field changes the
 * JSON it matches. Any key absent from the input leaves its field null.
 */
package com.fenvovel.entity.service.model.common.vendor;

import com.google.gson.annotations.SerializedName;

/**
 * Michelin guide data of a place, as shown in the vendor output; each attribute keeps its localized label and value.
 */
public class MichelinAttributes {
    /**
     * A bare string, unlike the RichAttributeData attributes below, so it is read and written as a
     * single JSON string value.
     */
    @SerializedName("group_type")
    private String groupType;

    /**
     * A nested Relationship object with five string fields, which gson builds from the JSON object
     * found under media_relationship.
     */
    @SerializedName("media_relationship")
    private Relationship mediaRelationship;

    /**
     * The first of the RichAttributeData attributes: a missing key or a JSON null leaves this
     * field null, and getAirConditioning then returns that null.
     */
    @SerializedName("air_conditioning")
    private RichAttributeData airConditioning;

    /**
     * Has no SerializedName, so gson matches the JSON key aquatic itself; renaming this field
     * would stop it from being read, because gson ignores keys it cannot match.
     */
    private RichAttributeData aquatic;

    /**
     * The annotation fixes the key as bib_gourmand, so the Java field can be renamed without
     * changing the JSON it reads or writes.
     */
    @SerializedName("bib_gourmand")
    private RichAttributeData bibGourmand;

    @SerializedName("bib_hotel")
    private RichAttributeData bibHotel;

    /**
     * Distinct from breakfastPriceIncluded below. The two keys differ only by the _included
     * suffix, and each field is filled only from its own key.
     */
    @SerializedName("breakfast_price")
    private RichAttributeData breakfastPrice;

    @SerializedName("breakfast_price_included")
    private RichAttributeData breakfastPriceIncluded;

    /**
     * Untagged, like aquatic, so the JSON key is brunch.
     */
    private RichAttributeData brunch;

    @SerializedName("car_park")
    private RichAttributeData carPark;

    @SerializedName("cash_only")
    private RichAttributeData cashOnly;

    /**
     * Untagged, so the key is categories; it holds one RichAttributeData, not a list.
     */
    private RichAttributeData categories;

    /**
     * Untagged, as are cocktail and comments after it, so their JSON keys are the Java names chef,
     * cocktail and comments.
     */
    private RichAttributeData chef;

    private RichAttributeData cocktail;

    private RichAttributeData comments;

    @SerializedName("conference_hall")
    private RichAttributeData conferenceHall;

    /**
     * Despite the Id suffix, this is a RichAttributeData like its neighbours, not a plain string.
     */
    @SerializedName("cooking_id")
    private RichAttributeData cookingId;

    @SerializedName("credit_cards")
    private RichAttributeData creditCards;

    @SerializedName("disabled_rooms")
    private RichAttributeData disabledRooms;

    @SerializedName("eat_late")
    private RichAttributeData eatLate;

    /**
     * Untagged, as are garden and hydrotherapy below, so each binds by its Java name.
     */
    private RichAttributeData facilities;

    @SerializedName("for_children")
    private RichAttributeData forChildren;

    private RichAttributeData garden;

    @SerializedName("good_value_menu")
    private RichAttributeData goodValueMenu;

    private RichAttributeData hydrotherapy;

    @SerializedName("interesting_wine_list")
    private RichAttributeData interestingWineList;

    @SerializedName("meal_price")
    private RichAttributeData mealPrice;

    @SerializedName("meals_in_garden")
    private RichAttributeData mealsInGarden;

    /**
     * Held as RichAttributeData, not a number, so any star count is whatever the nested data
     * carries; nothing here parses or checks it.
     */
    @SerializedName("michelin_stars")
    private RichAttributeData michelinStars;

    /**
     * Like nbSuites below, held as RichAttributeData rather than an int, so nothing here checks a
     * range or sign.
     */
    @SerializedName("nb_rooms")
    private RichAttributeData nbRooms;

    @SerializedName("nb_suites")
    private RichAttributeData nbSuites;

    @SerializedName("no_dog")
    private RichAttributeData noDog;

    @SerializedName("no_smoke")
    private RichAttributeData noSmoke;

    @SerializedName("nota_bene")
    private RichAttributeData notaBene;

    @SerializedName("open_for_breakfast")
    private RichAttributeData openForBreakfast;

    @SerializedName("opening_times")
    private RichAttributeData openingTimes;

    /**
     * Untagged, as are pleasant, prices, quiet and rating below, so each takes its Java name as
     * the JSON key.
     */
    private RichAttributeData platine;

    private RichAttributeData pleasant;

    /**
     * Separate from prices and from the mealPrice, roomPrice and breakfastPrice attributes. Each
     * of these is its own RichAttributeData, and none is derived from another.
     */
    @SerializedName("price_classification")
    private RichAttributeData priceClassification;

    private RichAttributeData prices;

    private RichAttributeData quiet;

    private RichAttributeData rating;

    @SerializedName("room_price")
    private RichAttributeData roomPrice;

    /**
     * Untagged, as are specialite, sport, striking, subway, valet and wine; each takes its Java
     * name as the JSON key.
     */
    private RichAttributeData sake;

    @SerializedName("small_plates")
    private RichAttributeData smallPlates;

    private RichAttributeData specialite;

    private RichAttributeData sport;

    private RichAttributeData striking;

    private RichAttributeData subway;

    /**
     * The key text_of_hangs is fixed by the annotation, so it must be kept if this field is
     * renamed.
     */
    @SerializedName("text_of_hangs")
    private RichAttributeData textOfHangs;

    private RichAttributeData valet;

    private RichAttributeData wine;

    /**
     * Returns the stored string as is, or null when the input had no group_type.
     */
    public String getGroupType() {
        return groupType;
    }

    public void setGroupType(String groupType) {
        this.groupType = groupType;
    }

    /**
     * Returns the live nested object, so changes made through its setters show up in this bean's
     * later JSON output.
     */
    public Relationship getMediaRelationship() {
        return mediaRelationship;
    }

    /**
     * Stores the reference given, with no copy or null check. Passing null drops the nested object
     * from gson output, since gson skips null fields by default.
     */
    public void setMediaRelationship(Relationship mediaRelationship) {
        this.mediaRelationship = mediaRelationship;
    }

    /**
     * Like every RichAttributeData getter here, returns the stored reference or null, never a
     * default object.
     */
    public RichAttributeData getAirConditioning() {
        return airConditioning;
    }

    /**
     * Like every setter in this class, assigns the argument directly with no validation.
     */
    public void setAirConditioning(RichAttributeData airConditioning) {
        this.airConditioning = airConditioning;
    }

    public RichAttributeData getAquatic() {
        return aquatic;
    }

    public void setAquatic(RichAttributeData aquatic) {
        this.aquatic = aquatic;
    }

    public RichAttributeData getBibGourmand() {
        return bibGourmand;
    }

    public void setBibGourmand(RichAttributeData bibGourmand) {
        this.bibGourmand = bibGourmand;
    }

    public RichAttributeData getBibHotel() {
        return bibHotel;
    }

    public void setBibHotel(RichAttributeData bibHotel) {
        this.bibHotel = bibHotel;
    }

    public RichAttributeData getBreakfastPrice() {
        return breakfastPrice;
    }

    public void setBreakfastPrice(RichAttributeData breakfastPrice) {
        this.breakfastPrice = breakfastPrice;
    }

    public RichAttributeData getBreakfastPriceIncluded() {
        return breakfastPriceIncluded;
    }

    public void setBreakfastPriceIncluded(RichAttributeData breakfastPriceIncluded) {
        this.breakfastPriceIncluded = breakfastPriceIncluded;
    }

    public RichAttributeData getBrunch() {
        return brunch;
    }

    public void setBrunch(RichAttributeData brunch) {
        this.brunch = brunch;
    }

    public RichAttributeData getCarPark() {
        return carPark;
    }

    public void setCarPark(RichAttributeData carPark) {
        this.carPark = carPark;
    }

    public RichAttributeData getCashOnly() {
        return cashOnly;
    }

    public void setCashOnly(RichAttributeData cashOnly) {
        this.cashOnly = cashOnly;
    }

    public RichAttributeData getCategories() {
        return categories;
    }

    public void setCategories(RichAttributeData categories) {
        this.categories = categories;
    }

    public RichAttributeData getChef() {
        return chef;
    }

    public void setChef(RichAttributeData chef) {
        this.chef = chef;
    }

    public RichAttributeData getCocktail() {
        return cocktail;
    }

    public void setCocktail(RichAttributeData cocktail) {
        this.cocktail = cocktail;
    }

    public RichAttributeData getComments() {
        return comments;
    }

    public void setComments(RichAttributeData comments) {
        this.comments = comments;
    }

    public RichAttributeData getConferenceHall() {
        return conferenceHall;
    }

    public void setConferenceHall(RichAttributeData conferenceHall) {
        this.conferenceHall = conferenceHall;
    }

    public RichAttributeData getCookingId() {
        return cookingId;
    }

    public void setCookingId(RichAttributeData cookingId) {
        this.cookingId = cookingId;
    }

    public RichAttributeData getCreditCards() {
        return creditCards;
    }

    public void setCreditCards(RichAttributeData creditCards) {
        this.creditCards = creditCards;
    }

    public RichAttributeData getDisabledRooms() {
        return disabledRooms;
    }

    public void setDisabledRooms(RichAttributeData disabledRooms) {
        this.disabledRooms = disabledRooms;
    }

    public RichAttributeData getEatLate() {
        return eatLate;
    }

    public void setEatLate(RichAttributeData eatLate) {
        this.eatLate = eatLate;
    }

    public RichAttributeData getFacilities() {
        return facilities;
    }

    public void setFacilities(RichAttributeData facilities) {
        this.facilities = facilities;
    }

    public RichAttributeData getForChildren() {
        return forChildren;
    }

    public void setForChildren(RichAttributeData forChildren) {
        this.forChildren = forChildren;
    }

    public RichAttributeData getGarden() {
        return garden;
    }

    public void setGarden(RichAttributeData garden) {
        this.garden = garden;
    }

    public RichAttributeData getGoodValueMenu() {
        return goodValueMenu;
    }

    public void setGoodValueMenu(RichAttributeData goodValueMenu) {
        this.goodValueMenu = goodValueMenu;
    }

    public RichAttributeData getHydrotherapy() {
        return hydrotherapy;
    }

    public void setHydrotherapy(RichAttributeData hydrotherapy) {
        this.hydrotherapy = hydrotherapy;
    }

    public RichAttributeData getInterestingWineList() {
        return interestingWineList;
    }

    public void setInterestingWineList(RichAttributeData interestingWineList) {
        this.interestingWineList = interestingWineList;
    }

    public RichAttributeData getMealPrice() {
        return mealPrice;
    }

    public void setMealPrice(RichAttributeData mealPrice) {
        this.mealPrice = mealPrice;
    }

    public RichAttributeData getMealsInGarden() {
        return mealsInGarden;
    }

    public void setMealsInGarden(RichAttributeData mealsInGarden) {
        this.mealsInGarden = mealsInGarden;
    }

    /**
     * Returns null when the input had no michelin_stars key or set it to null, so callers check
     * before dereferencing.
     */
    public RichAttributeData getMichelinStars() {
        return michelinStars;
    }

    public void setMichelinStars(RichAttributeData michelinStars) {
        this.michelinStars = michelinStars;
    }

    public RichAttributeData getNbRooms() {
        return nbRooms;
    }

    public void setNbRooms(RichAttributeData nbRooms) {
        this.nbRooms = nbRooms;
    }

    public RichAttributeData getNbSuites() {
        return nbSuites;
    }

    public void setNbSuites(RichAttributeData nbSuites) {
        this.nbSuites = nbSuites;
    }

    public RichAttributeData getNoDog() {
        return noDog;
    }

    public void setNoDog(RichAttributeData noDog) {
        this.noDog = noDog;
    }

    public RichAttributeData getNoSmoke() {
        return noSmoke;
    }

    public void setNoSmoke(RichAttributeData noSmoke) {
        this.noSmoke = noSmoke;
    }

    public RichAttributeData getNotaBene() {
        return notaBene;
    }

    public void setNotaBene(RichAttributeData notaBene) {
        this.notaBene = notaBene;
    }

    public RichAttributeData getOpenForBreakfast() {
        return openForBreakfast;
    }

    public void setOpenForBreakfast(RichAttributeData openForBreakfast) {
        this.openForBreakfast = openForBreakfast;
    }

    public RichAttributeData getOpeningTimes() {
        return openingTimes;
    }

    public void setOpeningTimes(RichAttributeData openingTimes) {
        this.openingTimes = openingTimes;
    }

    public RichAttributeData getPlatine() {
        return platine;
    }

    public void setPlatine(RichAttributeData platine) {
        this.platine = platine;
    }

    public RichAttributeData getPleasant() {
        return pleasant;
    }

    public void setPleasant(RichAttributeData pleasant) {
        this.pleasant = pleasant;
    }

    public RichAttributeData getPriceClassification() {
        return priceClassification;
    }

    public void setPriceClassification(RichAttributeData priceClassification) {
        this.priceClassification = priceClassification;
    }

    public RichAttributeData getPrices() {
        return prices;
    }

    public void setPrices(RichAttributeData prices) {
        this.prices = prices;
    }

    public RichAttributeData getQuiet() {
        return quiet;
    }

    public void setQuiet(RichAttributeData quiet) {
        this.quiet = quiet;
    }

    public RichAttributeData getRating() {
        return rating;
    }

    public void setRating(RichAttributeData rating) {
        this.rating = rating;
    }

    public RichAttributeData getRoomPrice() {
        return roomPrice;
    }

    public void setRoomPrice(RichAttributeData roomPrice) {
        this.roomPrice = roomPrice;
    }

    public RichAttributeData getSake() {
        return sake;
    }

    public void setSake(RichAttributeData sake) {
        this.sake = sake;
    }

    public RichAttributeData getSmallPlates() {
        return smallPlates;
    }

    public void setSmallPlates(RichAttributeData smallPlates) {
        this.smallPlates = smallPlates;
    }

    public RichAttributeData getSpecialite() {
        return specialite;
    }

    public void setSpecialite(RichAttributeData specialite) {
        this.specialite = specialite;
    }

    public RichAttributeData getSport() {
        return sport;
    }

    public void setSport(RichAttributeData sport) {
        this.sport = sport;
    }

    public RichAttributeData getStriking() {
        return striking;
    }

    public void setStriking(RichAttributeData striking) {
        this.striking = striking;
    }

    public RichAttributeData getSubway() {
        return subway;
    }

    public void setSubway(RichAttributeData subway) {
        this.subway = subway;
    }

    public RichAttributeData getTextOfHangs() {
        return textOfHangs;
    }

    public void setTextOfHangs(RichAttributeData textOfHangs) {
        this.textOfHangs = textOfHangs;
    }

    public RichAttributeData getValet() {
        return valet;
    }

    public void setValet(RichAttributeData valet) {
        this.valet = valet;
    }

    public RichAttributeData getWine() {
        return wine;
    }

    public void setWine(RichAttributeData wine) {
        this.wine = wine;
    }
}
