package com.fenvovel.address.common.util;

import java.util.ArrayList;

public class CollectionCustomUtil {
    // Combines the lists in order into their cartesian product; each element is a flattened ArrayList
    public static ArrayList getCartesianList(ArrayList lists) {
        // The first list seeds the product. An empty outer list throws IndexOutOfBoundsException,
        // and a single list returns an empty list because the loop never runs. [[a,b],[c]] gives
        // [[a,c],[b,c]]. An element that is itself an ArrayList is spliced in, not nested.
        ArrayList result = (ArrayList)lists.get(0);
        ArrayList cartesianResult = new ArrayList();

        for(int j = 1; j < lists.size(); ++j) {
            ArrayList bi = (ArrayList)lists.get(j);
            ArrayList newResult = new ArrayList();

            for(int i = 0; i < result.size(); ++i) {
                for(int k = 0; k < bi.size(); ++k) {
                    ArrayList tArrayList = new ArrayList();
                    if (result.get(i) instanceof ArrayList) {
                        tArrayList.addAll((ArrayList)result.get(i));
                    } else {
                        tArrayList.add(result.get(i));
                    }

                    if (bi.get(k) instanceof ArrayList) {
                        tArrayList.addAll((ArrayList)bi.get(k));
                    } else {
                        tArrayList.add(bi.get(k));
                    }

                    newResult.add(tArrayList);
                }
            }

            result = newResult;
            // Only the last round's combinations are returned.
            if (j == lists.size() - 1) {
                cartesianResult = newResult;
            }
        }

        return cartesianResult;
    }
}
