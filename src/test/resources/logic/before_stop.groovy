new org.json.JSONObject([status: 1, msg: '电话不能为空'])
