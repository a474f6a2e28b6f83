package com.fenvovel.entity.service.model.common;

public class Line {
}
