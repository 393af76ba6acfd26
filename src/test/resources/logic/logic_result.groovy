new org.json.JSONObject([saved: data.getJSONArray('datas').length(), operator: data.getJSONObject('userData').optString('name')])
