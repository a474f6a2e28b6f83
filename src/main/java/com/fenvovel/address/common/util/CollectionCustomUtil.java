package com.fenvovel.address.common.util;

import java.util.ArrayList;

public class CollectionCustomUtil {
    // Combines the lists in order into their cartesian product; each element is a flattened ArrayList
    public static ArrayList getCartesianList(ArrayList lists) {
        // One empty combination seeds the product, so a single list [a,b] gives [[a],[b]] and an
        // empty outer list gives an empty list. [[a,b],[c]] gives [[a,c],[b,c]]. An element that
        // is itself an ArrayList is spliced in, not nested.
        ArrayList result = new ArrayList();
        result.add(new ArrayList());
        ArrayList cartesianResult = new ArrayList();

        for(int j = 0; j < lists.size(); ++j) {
            ArrayList bi = (ArrayList)lists.get(j);
            ArrayList newResult = new ArrayList();

            for(int i = 0; i < result.size(); ++i) {
                for(int k = 0; k < bi.size(); ++k) {
                    // every combination so far is an ArrayList, starting with the empty seed
                    ArrayList tArrayList = new ArrayList((ArrayList)result.get(i));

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
